/*
 * Provides a base activity that lazily builds and caches a progress dialog, a centered toast and a
 * tone generator, and releases them in onDestroy. A flag set in onDestroy drives isDestroyed and
 * isDead, which callers check before touching the UI. Activities started for a result are
 * remembered by request code so that onDestroy can finish them. Permission requests go one
 * permission at a time: each waiting callback is stored under its permission name until
 * onRequestPermissionsResult resolves it, and the array form chains these requests and stops at
 * the first refusal.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.views.DialogFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BaseActivity extends FragmentActivity implements ActivityHost {
    public String TAG = this.getClass().getSimpleName();
    private boolean mIsDestroyed = false;
    /**
     * Time of the last beep in milliseconds, used by beepAndVibrate to allow at most one beep per
     * second.
     */
    private long mLastBeep = 0;
    /**
     * When true, the next beepAndVibrate call plays nothing, and that call then clears the flag,
     * so it silences exactly one call.
     */
    protected Boolean isNextBeepOff = false;
    private Dialog mProgressDialog;
    private Toast mMessageToast;
    private ToneGenerator mToneGenerator;
    protected final GlobalData mGlobalData = GlobalData.getInstance();
    /**
     * Waiting permission callbacks, keyed by permission name; a second request for the same
     * permission before its result replaces the earlier callback.
     */
    private HashMap<String, ResultCallback<Boolean>> mRequestPermissionCallbacks = new HashMap<String, ResultCallback<Boolean>>();
    /**
     * Request codes of activities started for a result, each stored as both key and value, so a
     * repeated code is kept once.
     */
    private SparseIntArray mActivityRequestCodes = new SparseIntArray(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsDestroyed = false;
        // The volume keys adjust the music stream, which is the stream the beep tone plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
    }

    protected Context getContext() {
        return this;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public void hideKeyboard() {
        View view = getWindow().getCurrentFocus();
        if (view == null) {
            return;
        }

        final IBinder windowToken = view.getWindowToken();
        if (windowToken == null) {
            return;
        }

        // Replacing the text with a plain string copy of itself drops any spans on it before the
        // keyboard is hidden.
        if (view instanceof EditText) {
            ((EditText)view).setText(((EditText)view).getText().toString());
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public ViewGroup getRootView() {
        // Returns the first child of the content frame, which is the view given to setContentView,
        // or null if no layout has been set yet.
        return (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mMessageToast != null) {
            mMessageToast.cancel();
            mMessageToast = null;
        }

        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }

        // Set before super.onDestroy, so isDestroyed and isDead report true from here on.
        mIsDestroyed = true;

        // Finishes every activity this one started for a result, so none of them outlives it.
        for (int i = 0; i < mActivityRequestCodes.size(); i++) {
            finishActivity(mActivityRequestCodes.valueAt(i));
        }

        super.onDestroy();
    }

    /**
     * Returns the flag set in onDestroy; isDead reaches this method through
     * activity.isDestroyed().
     */
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    public Dialog getProgressDialog() {
        // Built on first use and then reused by every caller.
        if (mProgressDialog == null) {
            mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
        }

        return mProgressDialog;
    }

    public Toast getToast() {
        if (mMessageToast == null) {
            // Built once with empty text and centered; callers set the text on this shared
            // instance before showing it.
            mMessageToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
            mMessageToast.setGravity(Gravity.CENTER, 0, 0);
        }

        return mMessageToast;
    }

    public boolean isDead() {
        Activity activity  = getActivity();
        return (activity == null || activity.isFinishing() || activity.isDestroyed());
    }

    public void beepAndVibrate() {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // Plays only if more than 1000 ms have passed since the last beep: calls at 0, 500 and
        // 1200 ms play at 0 and 1200. The time is recorded even when both settings are off.
        if (!isNextBeepOff && currentTimeInMillis - mLastBeep > 1000) {
            mLastBeep = currentTimeInMillis;

            if (SettingsHelper.getInstance().isBipEnabled()) {
                // One generator per activity, released at onDestroy.
                if (mToneGenerator == null) {
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME * 4);
                }
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
            if (SettingsHelper.getInstance().isVibrateEnabled()) {
                try {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for 75 ms; a failure, such as a missing permission, is logged and
                    // does not undo the beep.
                    v.vibrate(75);
                } catch (Exception e) {
                    Log.error(TAG, "Failed to vibrate, please add vibration permission in manifest", e);
                }
            }
        }
        isNextBeepOff = false;
    }

    /**
     * Recurses through the whole subtree; the given group itself is left unchanged, and only its
     * descendants are toggled.
     */
    public void setClickableAndFocusable(ViewGroup view, boolean isEnabled) {
        View childView;
        for (int i = 0, count = view.getChildCount(); i < count; i++) {
            childView = view.getChildAt(i);
            childView.setClickable(isEnabled);
            childView.setFocusable(isEnabled);
            childView.setFocusableInTouchMode(isEnabled);
            childView.setEnabled(isEnabled);

            if (childView instanceof ViewGroup) {
                setClickableAndFocusable((ViewGroup) childView, isEnabled);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mActivityRequestCodes.put(requestCode, requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    public void requestPermissions(final String[] permissions, final ResultCallback<Boolean> cb) {
        requestPermissions(permissions, 0, cb);
    }

    /**
     * Asks for permissions[index] and moves on to the next index only after a grant. With two
     * permissions, a grant at index 0 moves to index 1; index 1 is the last (1 >= 2-1), so a grant
     * there sends true to cb. Any refusal reports false at once and skips the rest.
     */
    private void requestPermissions(final String[] permissions, final int index, final ResultCallback<Boolean> cb) {
        requestPermission(permissions[index], new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean r, Throwable t) {
                if (r) {
                    if (index >= permissions.length-1) {
                        if (cb != null) {
                            cb.onResult(true, null);
                        }
                    } else {
                        requestPermissions(permissions, index + 1, cb);
                    }
                } else {
                    Log.info(TAG, "Permission not granted: "+permissions[index]);
                    if (cb != null) {
                        cb.onResult(false, null);
                    }
                }
            }
        });
    }

    public void requestPermission(@NonNull String permission, @NonNull ResultCallback<Boolean> cb) {
        // A permission that is already granted is answered synchronously; otherwise the callback
        // waits in the map for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (cb != null) {
                cb.onResult(true, null);
            }
        } else {
            mRequestPermissionCallbacks.put(permission, cb);
            // Each request names a single permission and uses request code 0; the result is
            // matched by permission name, not by code.
            ActivityCompat.requestPermissions(this, new String[] {permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request returns empty arrays: every waiting callback is told it was refused.
        if (permissions.length == 0) {
            ArrayList<ResultCallback<Boolean>> waiting = new ArrayList<>(mRequestPermissionCallbacks.values());
            mRequestPermissionCallbacks.clear();
            for (ResultCallback<Boolean> cb : waiting) {
                cb.onResult(false, null);
            }
        }
        // Each returned permission removes its own callback, so a callback fires at most once, and
        // callbacks for permissions not returned keep waiting.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            ResultCallback<Boolean> cb = mRequestPermissionCallbacks.remove(permission);
            if (cb != null) {
                cb.onResult(grantResults[i] == PackageManager.PERMISSION_GRANTED, null);
            }
        }
    }
}
