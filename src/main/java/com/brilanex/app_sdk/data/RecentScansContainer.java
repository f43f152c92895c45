/*
 * Keeps one shared list of scanned markers, newest first, plus a last-viewed index, and loads both
 * on first access through the inherited load and copy. add moves a marker to the front and remove
 * deletes it, both in memory only. replace and clear also call save. Lookups by marker ID or
 * record ID ignore case and return the first match or null. Methods synchronize on the instance,
 * but getInstance does not.
 */
package com.brilanex.app_sdk.data;

import android.support.annotation.NonNull;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;

import java.io.Serializable;
import java.util.LinkedList;

public class RecentScansContainer extends PersistentObject<RecentScansContainer> {

	private static final long serialVersionUID = -8660598418200674683L;

	private LinkedList<RecentScansAppPlugMarker> mList;
	private int mLastViewed = 0;

	private static RecentScansContainer mInstance = null;

	private RecentScansContainer() {
	}

	public static RecentScansContainer getInstance() {
		if (mInstance == null) {
			mInstance = new RecentScansContainer();
			// Loading runs through copy, which sets mList either from the loaded source or to a
			// new empty list.
			mInstance.init();
		}
		return mInstance;
	}

	@Override
	public synchronized void copy(RecentScansContainer src) {
		// Null means nothing was loaded, so the container starts empty at index 0. A non-null
		// source's list is adopted by reference.
		if (src == null) {
			mList = new LinkedList<RecentScansAppPlugMarker>();
			mLastViewed = 0;
		} else {
			mList = src.mList;
			mLastViewed = src.mLastViewed;
		}
	}

	private void init() {
		mInstance.load();
	}

	public synchronized int size() {
		return mList.size();
	}

	public synchronized boolean isEmpty() {
		return mList.size() == 0;
	}

	public synchronized RecentScansAppPlugMarker get(int pos) {
		return mList.get(pos);
	}

	/**
	 * Throws if markerID is null, because equalsIgnoreCase is called on it.
	 */
	public synchronized RecentScansAppPlugMarker getByMarkerID (String markerID) {
		RecentScansAppPlugMarker retval = null;

		for (RecentScansAppPlugMarker instance : mList) {
			if (markerID.equalsIgnoreCase(instance.MarkerID)) {
				retval = instance;
				break;
			}
		}

		return retval;
	}

	public synchronized RecentScansAppPlugMarker getByID (String ID) {
		RecentScansAppPlugMarker retval = null;

		for (RecentScansAppPlugMarker instance : mList) {
			if (ID.equalsIgnoreCase(instance.AppPlugMarkerID)) {
				retval = instance;
				break;
			}
		}

		return retval;
	}

	public synchronized int getLastViewed() {
		// Resets a stale index to 0, for example after removals shrank the list.
		if (mLastViewed >= mList.size()) {
			mLastViewed = 0;
		}
		return mLastViewed;
	}

	public synchronized void setLastViewed(int pos) {
		// A position at or past the end becomes 0. Negative values are stored as given.
		if (pos >= mList.size()) {
			pos = 0;
		}
		mLastViewed = pos;
	}

	public synchronized void add(RecentScansAppPlugMarker appPlugMarker) {
		// Removing first keeps at most one equal entry. The new scan then sits at index 0 and
		// becomes the last viewed.
		remove(appPlugMarker);
		mList.addFirst(appPlugMarker);
		mLastViewed = 0;
	}

	public synchronized void remove(RecentScansAppPlugMarker appPlugMarker) {
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			// Matching uses equals, so which entries count as the same depends on the marker
			// type's equals.
			if (mList.get(i).equals(appPlugMarker)) {
				mList.remove(i);
				break;
			}
		}
	}

	/**
	 * Swaps in the new object at the same position. When no entry matches, the list is unchanged
	 * but save still runs.
	 */
	public synchronized void replace(RecentScansAppPlugMarker appPlugMarker) {
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			if (mList.get(i).equals(appPlugMarker)) {
				mList.remove(i);
				mList.add(i,appPlugMarker);
				break;
			}
		}
		save();
	}

	public synchronized void clear() {
		mList.clear();
		mLastViewed = 0;
		save();
	}

	/**
	 * A snapshot of a scanned marker plus a slot for a newer version. The constructor fills the
	 * inherited fields through copy.
	 */
	public static class RecentScansAppPlugMarker extends AppPlugMarker implements Serializable {
		public AppPlugMarker UpdatedMarker;

		public RecentScansAppPlugMarker(@NonNull AppPlugMarker marker) {
			copy(marker);
		}
	}
}
