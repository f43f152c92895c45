/*
 * Base fragment that stores its runtime class name for use as a tag; its onCreate only defers to
 * the platform.
 */
package com.brilanex.app_sdk.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public final String className = this.getClass().getSimpleName();
    private boolean isPending = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
