/*
 * Adds access to an ImageView to an activity host.
 */
package com.brilanex.app_sdk.activities;

import android.widget.ImageView;

public interface PreviewHost extends ActivityHost {
    ImageView getImageView();
}
