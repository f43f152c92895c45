/*
 * Declares what shared code needs from a host screen: its activity and root view, a liveness
 * check, a reusable progress dialog and toast, and callback-based permission requests.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilanex.app_sdk.data.ResultCallback;

public interface ActivityHost {
    boolean isDead();
    Activity getActivity();
    ViewGroup getRootView();

    Dialog getProgressDialog();

    Toast getToast();

    void requestPermission(String permission, ResultCallback<Boolean> callback);
}
