/*
 * Reads an AppPlugMarker and an action set id from the intent and closes if either is missing or
 * the id is empty. Otherwise it hands itself to InteractiveAdPlugin as the host, which implements
 * PreviewHost to give access to its image view, and stops audio when paused.
 */
package com.brilanex.app_sdk.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.plugins.InteractiveAdPlugin;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.AudioController;

public class InteractiveAdActivity extends BaseActivity implements PreviewHost {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);

        imageView = (ImageView) findViewById(R.id.image_view);

        AppPlugMarker appPlugMarker = (AppPlugMarker) getIntent().getSerializableExtra("AppPlugMarker");
        if (appPlugMarker == null) {
            Log.warn(TAG, "getIntent().getStringExtra('Plugin') returned null");
            finish();
            return;
        }

        String actionId = getIntent().getStringExtra("ActionSetID");
        if(actionId==null || actionId.length()==0){
            finish();
            return;
        }

        // The activity itself is passed, and as a PreviewHost it exposes the image view through
        // getImageView.
        InteractiveAdPlugin iad = new InteractiveAdPlugin(appPlugMarker);
        iad.handleInteractiveAd(this, actionId);
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onPause() {
        // Stops the shared audio player, so sound started for the ad does not go on after the
        // screen is paused.
        AudioController.getInstance().stopPlaying();
        super.onPause();
    }
}
