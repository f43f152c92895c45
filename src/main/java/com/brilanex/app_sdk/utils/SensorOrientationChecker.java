/*
 * Keeps one orientation listener per process, built from the SDK's global context on first
 * getInstance. onResume switches the listener on only when the device can detect orientation, and
 * onPause switches it off. getOrientation reads the last rounded angle written by the sensor
 * callback.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.brilanex.app_sdk.data.GlobalData;

/**
 * Follows the device's orientation between onResume and onPause and reports it rounded to 0, 90,
 * 180 or 270 degrees (0 until the sensor reports).
 */
public class SensorOrientationChecker {
    private static SensorOrientationChecker instance;
    private final OrientationEventListener listener;
    private volatile int orientation = 0;

    public static SensorOrientationChecker getInstance() {
        if (instance == null) {
            instance = new SensorOrientationChecker(GlobalData.getInstance().getContext());
        }
        return instance;
    }

    private SensorOrientationChecker(Context context) {
        listener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter turn, and 315 and above wrap to 0. For
                    // example, 44 gives 89/90 = 0, so 0; 46 gives 91/90 = 1, so 90; 350 gives
                    // 395/90 = 4, and 4 % 4 = 0, so 0.
                    orientation = ((degrees + 45) / 90 % 4) * 90;
                }
            }
        };
    }

    public void onResume() {
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    public void onPause() {
        listener.disable();
    }

    public int getOrientation() {
        return orientation;
    }
}
