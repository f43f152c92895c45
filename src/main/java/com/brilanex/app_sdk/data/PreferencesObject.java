/*
 * Base for objects stored as Gson JSON under one key in a private SharedPreferences file. save
 * serialises the whole instance. load parses the stored string back into the runtime subclass and
 * passes the result to the subclass's copy, which gets null when nothing was stored or parsing
 * failed. The file name defaults to the key name plus "_preferences", and the key name defaults to
 * the simple class name.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;

public abstract class PreferencesObject<T> implements Serializable {

	private String mKey = null;
	private String mPrefName = null;

	public PreferencesObject() {
		this(null);
	}

	public PreferencesObject(final String prefName) {
		this(prefName, null);
	}

	public PreferencesObject(final String prefName, final String key) {
		super();
		mKey = key;
		mPrefName = prefName;
	}

	/**
	 * Save current object to disk
	 */
	public synchronized boolean save() {
		// The no-argument forms take the Context from GlobalData.
		return save(GlobalData.getInstance().getContext());
	}

	/**
	 * Load update instance from disk
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load() {
		load(GlobalData.getInstance().getContext());
	}

	public synchronized boolean save(final Context context) {
		boolean ret = false;
		final Gson gson = new Gson();
		try {
			final String json = gson.toJson(this);
			// Returns true once the write is queued. apply writes asynchronously, so true does not
			// mean the data is already on disk.
			if (json != null && json.length() > 0) {
				saveToPreference(context, json);
				ret = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Loads the saved data and copies it into this instance (null is passed to copy when nothing could be loaded)
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(final Context context) {
		T from = null;
		final String prefName = getPrefName(context);
		final SharedPreferences preferences =
				context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		final String json = preferences.getString(getKeyName(), "");
		// The empty string written by deleteSavedData is treated like a missing key, so copy
		// receives null.
		if (json.length() > 0) {
			final Gson gson = new Gson();
			try {
				// Uses getClass() so the fields of the concrete subclass are restored, not only
				// those of the base.
				from = (T) gson.fromJson(json, getClass());
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		copy(from);
	}

	public abstract void copy(T src);

	public String getKeyName() {
		return mKey != null ? mKey : getClass().getSimpleName();
	}

	public void deleteSavedData(final Context context) {
		// Clears by storing an empty string under the key rather than removing it.
		saveToPreference(context, "");
	}

	private void saveToPreference(final Context context, final String content) {
		final String prefName = getPrefName(context);
		final SharedPreferences sharedPref =
				context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPref.edit();
		final String keyName = getKeyName();
		editor.putString(keyName, content);
		editor.apply();
	}

	public String getPrefName(final Context context) {
		// Example: a subclass named Settings built with no names uses key "Settings" in file
		// "Settings_preferences".
		return mPrefName != null ? mPrefName : getKeyName() + "_preferences";
	}

}
