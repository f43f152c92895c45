/*
 * Inflates the camera controls layout into the given parent and toggles its visibility, raising it
 * above its siblings when shown.
 */
package com.brilanex.app_sdk.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.R;

public class CameraControls {

    private ViewGroup controlsView;

    public CameraControls(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With a null root the layout's own params are dropped, and addView gives it the parent's
        // defaults.
        controlsView = (ViewGroup) inflater.inflate(R.layout.view_camera_brilanex_controls, null);
        parent.addView(controlsView);
    }

    public void setControlsVisibility(int visibility) {
        controlsView.setVisibility(visibility);
        if ( visibility == View.VISIBLE )
            controlsView.bringToFront();
    }
}
