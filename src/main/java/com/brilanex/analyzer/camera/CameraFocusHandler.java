/*
 * Runs Camera1 continuous autofocus as a self-rescheduling loop on the shared GlobalData handler
 * and lets callers switch focus mode. autoFocusRunnable starts a focus pass whose callback toggles
 * auto-exposure lock and reposts the runnable. resetFocus stops that loop, applies the mode
 * through the current Camera1Container and restarts the loop only for auto. Until setCamera
 * supplies a camera, both runnables return without effect.
 */
package com.brilanex.analyzer.camera;

import android.hardware.Camera;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.loggers.Log;

public class CameraFocusHandler {

    private GlobalData globalData = GlobalData.getInstance();
    private final String tag = getClass().getName();
    /**
     * Each runnable copies this into a local before its null check, so the check and the later
     * calls use one reference.
     */
    private Camera camera;

    protected CameraFocusHandler() {
    }

    protected void setCamera(Camera camera){
        this.camera = camera;
    }

    private final Runnable autoFocusRunnable = new Runnable() {
        private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    // Locks and then unlocks auto-exposure after each pass, re-reading parameters
                    // between the two writes.
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(true);
                        camera.setParameters(parameters);
                        parameters = camera.getParameters();
                        parameters.setAutoExposureLock(false);
                        camera.setParameters(parameters);
                    }
                    // Reposts after 5000 ms on a successful pass and 1000 ms on a failed one. An
                    // exception above skips this line and so ends the loop.
                    globalData.getHandler().postDelayed(autoFocusRunnable, success ? 5000 : 1000);
                } catch (Exception ex) {
                    Log.error(tag, "onAutoFocus error", ex);
                }
            }
        };

        public void run() {
            Camera c = camera;
            if (null == c) {
                return;
            }
            // Removes pending posts so a direct call does not leave a second copy queued.
            globalData.getHandler().removeCallbacks(autoFocusRunnable);
            try {
                c.autoFocus(autoFocusCallback);
            } catch (Exception ex) {
                String message = ex.getMessage();
                // Errors whose message mentions release(), as Android reports for a camera used
                // after release, are not logged.
                if (message == null || !message.contains("release()")) {
                    Log.error(tag, "Camera1AutoFocusHandler.run", ex);
                }
            }
        }
    };

    protected void resetFocus(final CameraContainer.FocusMode focusMode, long delayMillis, final ResultCallback<Boolean> callback) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                globalData.getHandler().removeCallbacks(autoFocusRunnable);
                Exception error = null;
                Camera c = camera;
                if (c == null) {
                    return;
                }
                try {
                    // Throws ClassCastException when a Camera2 backend is current; the catch below
                    // passes that error to the callback.
                    Camera1Container cameraContainer = (Camera1Container) CameraContainer.getInstance();
                    // An unsupported mode changes nothing, yet the callback still reports success.
                    if (cameraContainer.getSupportedFocusModes().contains(focusMode)) {
                        Camera.Parameters params = c.getParameters();
                        switch (focusMode) {
                            case auto:
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                break;
                            case infinity:
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                                break;
                        }
                        cameraContainer.applyParameters(params);
                        if (focusMode == CameraContainer.FocusMode.auto) {
                            // Cancels any focus pass in progress before the loop restarts
                            // immediately.
                            c.cancelAutoFocus();
                            globalData.getHandler().post(autoFocusRunnable);
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                    String message = ex.getMessage();
                    if (message == null || !message.contains("release()")) {
                        Log.error(tag, "resetFocus error", ex);

                    }
                }
                // Not reached when the camera is null, because the early return skips the
                // callback.
                if (callback != null) {
                    callback.onResult(error == null, error);
                }
            }
        };
        // A zero or negative delay runs synchronously on the calling thread.
        if (delayMillis > 0) {
            globalData.getHandler().postDelayed(run, delayMillis);
        } else {
            run.run();
        }
    }
}
