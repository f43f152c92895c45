/*
 * Wraps the legacy android.hardware.Camera API behind CameraContainer as a lazily created
 * singleton. getInstance opens the camera once to pick and apply a preview size, then closes it.
 * setGpuImage later reopens it, applies settings, sets the renderer rotation and starts the
 * preview into a SurfaceTexture that the GPU renderer creates. The cached parameters field is the
 * shared state: applyParameters stores it and pushes it to any open camera, and isCameraAvailable
 * and every getter read it rather than the live camera, even after close().
 */
package com.brilanex.analyzer.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.GPUImageRenderer;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Camera1Container extends CameraContainer {
    private static final String TAG = "Camera1Container";
    /**
     * Candidate preview sizes handed to chooseSize when configuring, and returned by
     * getSupportedSizes while no parameters are cached.
     */
    public Size[] presetSizes = new Size[]{
            new Size(1920,1080), new Size(1280,960),new Size(1024, 768), new Size(960, 720)
    };
    private static Camera1Container instance;
    private Camera camera;
    /**
     * Last object given to applyParameters. Being non-null is what isCameraAvailable tests, and
     * close() leaves it set, so getters keep answering from the last configured camera.
     */
    private Camera.Parameters parameters;
    /**
     * Created in getInstance before the first configureCamera, which binds it to each newly opened
     * camera.
     */
    private CameraFocusHandler focusController;

    protected Camera1Container() {
    }

    /**
     * The first call opens and configures the camera so that parameters, including the chosen
     * preview size, are cached, then closes it so the device stays free until setGpuImage. If
     * configuring throws, the error is only logged and the instance is still returned, possibly
     * with no cached parameters.
     */
    public static Camera1Container getInstance() {
        if (instance == null) {
            instance = new Camera1Container();
            try {
                instance.focusController = new CameraFocusHandler();
                instance.configureCamera();
                instance.close();
            } catch (Exception e) {
                Log.error(TAG,"Camera failed to open",e);
            }
        }
        return instance;
    }

    /**
     * openBackCamera returns null when the device reports no cameras, and getParameters on that
     * null then throws. Both callers catch that. The preview size comes from presetSizes via
     * chooseSize, which this class inherits.
     */
    private void configureCamera() {
        camera = openBackCamera();
        Camera.Parameters parameters = camera.getParameters();
        Size previewSize = chooseSize(presetSizes);
        parameters.setPreviewSize(previewSize.mWidth, previewSize.mHeight);
        // Besides setting the camera, this caches the parameters, so getPreviewWidth and
        // getPreviewHeight return the size chosen here.
        applyParameters(parameters);
        focusController.setCamera(camera);
    }

    @Override
    public void close() {
        Camera camera = this.camera;
        if (camera != null) {
            // Each release step has its own try, so a failure in one still lets the later ones
            // run. Exceptions whose message contains "release()" are dropped silently and all
            // others are logged.
            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                if (!e.getMessage().contains("release()")) {
                    Log.error(TAG, "CameraContainer.releaseCamera()", e);
                }
            }

            try {
                camera.stopPreview();
            } catch (Exception e) {
                if (!e.getMessage().contains("release()")) {
                    Log.error(TAG, "CameraContainer.releaseCamera()", e);
                }
            }

            try {
                camera.release();
            } catch (Exception e) {
                if (!e.getMessage().contains("release()")) {
                    Log.error(TAG, "CameraContainer.releaseCamera()", e);
                }
            }

            // Clearing the field makes a second close() do nothing and makes
            // updateCameraParamsFromSettings() return false.
            this.camera = null;
        }

    }

    /**
     * Makes up to 10 attempts. Each attempt first closes any open camera, then reconfigures,
     * refreshes the settings restart flag, applies settings, wires the rotation and texture, and
     * starts the preview. Success sets the counter to 0 to leave the loop. A failure logs, closes
     * and decrements the counter, so after ten failures the camera field is null.
     */
    @Override
    public void setGpuImage(GPUImage gpuImage) {
        int numberOfTriesToOpenCamera = 10;
        while (numberOfTriesToOpenCamera > 0) {
            try {
                close();

                configureCamera();
                SettingsHelper.getInstance().refreshRestartFlag();
                applySettings();
                GLSurfaceView glSurfaceView = gpuImage.getGLSurfaceView();
                GPUImageRenderer renderer = gpuImage.getRenderer();
                if (glSurfaceView != null) {
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
                // Display rotation offset; combined with the sensor orientation below
                int rotation = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Reads the info for camera id 0, which is not necessarily the id openBackCamera
                // opened. Example: a back camera with orientation 90 gives (90 - 0 + 360) % 360 =
                // 90, which maps to ROTATION_90.
                Camera.getCameraInfo(0, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (info.orientation + rotation) % 360;
                } else {
                    rotation = (info.orientation - rotation + 360) % 360;
                }

                // Any value other than 0, 90, 180 or 270 keeps NORMAL.
                Rotation rotationObj = Rotation.NORMAL;
                switch (rotation){
                    case 0:
                        rotationObj = Rotation.NORMAL;
                        break;
                    case 90:
                        rotationObj = Rotation.ROTATION_90;
                        break;
                    case 180:
                        rotationObj = Rotation.ROTATION_180;
                        break;
                    case 270:
                        rotationObj = Rotation.ROTATION_270;
                        break;
                }
                // Both flip flags are false, so only the rotation is applied.
                renderer.setRotationWithFlip(rotationObj,false,false);

                // The two values passed are the preview width and height (see
                // getPreviewWidth/getPreviewHeight). The texture is attached in the callback, which can run
                // after startPreview below. A failure there is only logged and is not retried.
                renderer.createSurfaceTextureAsync(getPreviewWidth(), getPreviewHeight(),
                        new ResultCallback<SurfaceTexture>() {
                    @Override
                    public void onResult(SurfaceTexture surfaceTexture, Throwable e) {
                        try {
                            // Reads the camera field when the callback runs. If close() cleared it
                            // in the meantime, the resulting exception is caught and logged below.
                            camera.setPreviewTexture(surfaceTexture);
                        } catch (Exception ex) {
                            Log.error(TAG, "Failed to setPreviewTexture", ex);
                        }
                    }
                });
                camera.startPreview();
                // Setting the counter to zero is what ends the retry loop on success.
                numberOfTriesToOpenCamera = 0;
            } catch (Exception e) {
                Log.error("CameraInput", "can't init mCamera", e);
                close();
                --numberOfTriesToOpenCamera;
            }
        }

        // Only true when every attempt failed. The toast is posted through the shared handler
        // rather than shown from this thread.
        if (this.camera == null) {
            GlobalData.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    Toast.makeText(GlobalData.getInstance().getContext(), "Error: Camera is not available", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Scans the camera ids and opens the first back-facing one. Any exception during the scan or
     * the open is ignored, and then id 0 is opened as a fallback if at least one camera exists.
     * That fallback open can throw to the caller. Returns null only when the device reports zero
     * cameras.
     */
    private Camera openBackCamera() {
        Camera camera = null;
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        try {
            for (int i = 0; i < cameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(i);
                    break;
                }
            }
        } catch (Exception e) {

        }

        if (camera == null && cameras > 0) {
            camera = Camera.open(0);
        }

        return camera;
    }

    /**
     * Caches the parameters even when no camera is open or when setParameters throws, so the
     * cached values can differ from what the hardware accepted.
     */
    protected void applyParameters(Camera.Parameters parameters) {
        this.parameters = parameters;
        if (camera != null) {
            try {
                camera.setParameters(parameters);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public boolean updateCameraParamsFromSettings() {
        SettingsHelper settingsHelper;

        if (camera == null) {
            return false;
        }

        try {
            settingsHelper = SettingsHelper.getInstance();
            Camera.Parameters cameraParameters = camera.getParameters();
            if (cameraParameters == null) {
                throw new Exception("camera.getParameters() returned null");
            }
            WhiteBalanceMode whiteBalanceMode = getWhiteBalance();
            WhiteBalanceMode updatedWhiteBalanceMode = settingsHelper.getWhiteBalanceMode();
            // The current mode comes from the cache. When it is null (no white balance, or a value
            // with no matching mode), the settings value is not applied.
            if (whiteBalanceMode != null && whiteBalanceMode != updatedWhiteBalanceMode) {
                setWhiteBalanceMode(cameraParameters, updatedWhiteBalanceMode);
            }

            if (cameraParameters.isZoomSupported()) {
                int zoom = cameraParameters.getZoom();
                // The settings zoom is a float truncated to int. A value above the maximum is
                // clamped and written back: a setting of 45.7 with a maximum of 30 becomes 30, and
                // settings then store 30.0.
                int userZoom = (int) settingsHelper.getCameraZoom();
                if (userZoom > cameraParameters.getMaxZoom()) {
                    userZoom = cameraParameters.getMaxZoom();
                    settingsHelper.setCameraZoom((float) userZoom);
                }
                if (zoom != userZoom) {
                    cameraParameters.setZoom(userZoom);
                }
            }

            int exposureCompensationType = settingsHelper.getExposureCompensationType();
            // The type is compared with a string resource id. Only the "disabled" type resets
            // compensation to 0; other types leave the current value untouched.
            if (exposureCompensationType == R.string.disabled_capital) {
                cameraParameters.setExposureCompensation(0);
            }

            if (settingsHelper.isSetSharpnessToMinimum()) {
                // Tries the key "min-sharpness", then "sharpness-min", and uses "0" when the
                // camera reports neither.
                String minSharpness = cameraParameters.get("min-sharpness");
                if (minSharpness == null) {
                    minSharpness = cameraParameters.get("sharpness-min");
                }
                if (minSharpness == null) {
                    minSharpness = "0";
                }
                cameraParameters.set("sharpness", minSharpness);
            }

            applyParameters(cameraParameters);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isZoomSupported() {
        // Answers from the cached parameters, not the live camera.
        return isCameraAvailable() && parameters.isZoomSupported();
    }

    @Override
    public float getMaxZoom() {
        // Returns 0 whenever zoom is unsupported or nothing is cached.
        return (isZoomSupported()) ? parameters.getMaxZoom() : 0 ;
    }

    @Override
    public boolean isAutoFocusSupported() {
        if (!isCameraAvailable()) return false;
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // "auto" is the value of Camera.Parameters.FOCUS_MODE_AUTO.
        return supportedFocusModes != null && supportedFocusModes.contains("auto");
    }

    @Override
    public void setExposureCompensation(final int value) {
        if (!isCameraAvailable()) return;
        // The value is not clamped to the min/max compensation here.
        parameters.setExposureCompensation(value);
        applyParameters(parameters);
    }

    @Override
    public int getExposureCompensation() {
        return (isCameraAvailable())? parameters.getExposureCompensation() : 0 ;
    }

    @Override
    public int getPreviewWidth() {
        // The cached preview size, which is what setGpuImage passes to createSurfaceTextureAsync;
        // 0 with nothing cached.
        return (isCameraAvailable())? parameters.getPreviewSize().width: 0 ;
    }

    @Override
    public int getPreviewHeight() {
        return (isCameraAvailable())? parameters.getPreviewSize().height: 0 ;
    }

    @Override
    public void setFocusMode(FocusMode mode) {
        if( focusController!=null) {
            // Delegates to the focus handler with the value 100L. The callback ignores the result,
            // so a focus failure goes unreported.
            focusController.resetFocus(mode, 100L, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean, Throwable throwable) {
                }
            });
        }
    }

    /**
     * Only auto and infinity can appear, in FocusMode declaration order. The list is empty when
     * the camera reports no focus modes.
     */
    public List<FocusMode> getSupportedFocusModes() {
        List<String> p = parameters.getSupportedFocusModes();
        List<FocusMode> out = new LinkedList<>();
        if( p == null ) return out;
        for(FocusMode mode : FocusMode.values()) {
            switch(mode) {
                case auto:
                    if( p.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {
                        out.add(mode);
                    }
                    break;
                case infinity:
                    if( p.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ) {
                        out.add(mode);
                    }
                    break;
            }
        }
        return out;
    }

    @Override
    public int getMaxExposureCompensation() {
        return (isCameraAvailable())? parameters.getMaxExposureCompensation(): 0 ;
    }

    @Override
    public int getMinExposureCompensation() {
        return (isCameraAvailable()) ? parameters.getMinExposureCompensation(): 0 ;
    }

    @Override
    public void setFocusAreas(List<Area> focusAreas) {
        if (!isCameraAvailable()) return;
        // Passing null areas reaches setFocusAreas as null, which is how focusOnTouch clears them.
        parameters.setFocusAreas(toCameraAreas(focusAreas));
        applyParameters(parameters);
    }

    public void setMeteringAreas(List<Area> meteringAreas) {
        if (!isCameraAvailable()) return;
        parameters.setMeteringAreas(toCameraAreas(meteringAreas));
        applyParameters(parameters);
    }

    @Override
    public boolean isCameraAvailable() {
        // Becomes true after the first applyParameters and stays true after close().
        return parameters != null;
    }

    private List<Camera.Area> toCameraAreas(List<Area> areas) {
        // A null input stays null rather than becoming an empty list.
        if (areas == null) return null;
        List<Camera.Area> out = new ArrayList<>(areas.size());
        for(Area area : areas) {
            out.add(new Camera.Area(area.rect, area.weight));
        }
        return out;
    }

    /**
     * Returns the presets while nothing is cached. Otherwise it returns every preview size the
     * camera reported, in the camera's order.
     */
    @Override
    public Size[] getSupportedSizes() {
        Size[] sizes;
        if (!isCameraAvailable()) sizes = presetSizes;
        else{
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            sizes = new Size[supportedPreviewSizes.size()];
            for (int i = 0; i<sizes.length; i++){
                sizes[i] = new Size(supportedPreviewSizes.get(i).width,supportedPreviewSizes.get(i).height);
            }
        }
        return sizes;
    }

    /**
     * Updates the focus and metering areas from a touch on the given view;
     * without a view or event the settings are applied again and the areas cleared.
     */
    @Override
    public void focusOnTouch(View view, MotionEvent event) {
        List<Area> collection = null;
        if (view != null && event != null) {
            collection = new ArrayList<>(1);
            float x = event.getX();
            float y = event.getY();
            double viewWidth = view.getWidth();
            double viewHeight = view.getHeight();
            // Map the touch point to the camera's -1000..1000 area coordinates (x mirrored)
            double xabs = (viewWidth - x) / viewWidth * 2000;
            // Example for a 1000x2000 view touched at x=250, y=500: xabs = (1000-250)/1000*2000 =
            // 1500 and yabs = 500/2000*2000 = 500.
            double yabs = y / viewHeight * 2000;
            // Clamping to 50..1950 keeps the 100-wide rectangle built below inside -1000..1000.
            if (yabs < 50) {
                yabs = 50;
            } else {
                if (yabs > 2000 - 50) {
                    yabs = 2000 - 50;
                }
            }

            if (xabs < 50) {
                xabs = 50;
            } else {
                if (xabs > 2000 - 50) {
                    xabs = 2000 - 50;
                }
            }

            // The axes are swapped: view y sets left and right, and mirrored x sets top and
            // bottom. For the example above the rectangle is left -550, top 450, right -450,
            // bottom 550.
            Rect focusRect = new Rect((int) (yabs - 1000) - 50, (int) (xabs - 1000) - 50, (int) (yabs - 1000) + 50, (int) (xabs - 1000) + 50);
            Area focusArea = new Area(focusRect, 1000);
            collection.add(focusArea);
            // Auto focus is requested before the areas are set below.
            setFocusMode(FocusMode.auto);
        } else {
            // With no touch the settings are reapplied, and the null collection then clears both
            // the focus and metering areas.
            applySettings();
        }

        setFocusAreas(collection);
        setMeteringAreas(collection);
    }

    @Override
    public WhiteBalanceMode getWhiteBalance(){
        if (!isCameraAvailable()) return null;

        // Read from the cached parameters, so this reflects the last applied value rather than a
        // fresh query.
        String whiteBalance = parameters.getWhiteBalance();
        // An unrecognised camera value returns null, and so does a camera without white balance
        // (which reports null).
        if (whiteBalance == null) return null;
        switch (whiteBalance){
            case Camera.Parameters.WHITE_BALANCE_AUTO:
                return WhiteBalanceMode.auto;
            case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                return WhiteBalanceMode.cloudy_daylight;
            case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                return WhiteBalanceMode.daylight;
            case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                return WhiteBalanceMode.fluorescent;
            case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                return WhiteBalanceMode.incandescent;
            case Camera.Parameters.WHITE_BALANCE_SHADE:
                return WhiteBalanceMode.shade;
            case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                return WhiteBalanceMode.twilight;
            case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                return WhiteBalanceMode.warm_fluorescent;
            default:
                return null;
        }
    }

    public void setWhiteBalanceMode (Camera.Parameters cameraParameters, WhiteBalanceMode mode) {
        // This only changes the given parameters object. The caller must apply it afterwards, as
        // updateCameraParamsFromSettings does.
        if (cameraParameters == null || mode == null) return;
        switch (mode){
            case auto:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                break;
            case cloudy_daylight:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                break;
            case daylight:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                break;
            case fluorescent:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                break;
            case incandescent:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                break;
            case shade:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                break;
            case twilight:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                break;
            case warm_fluorescent:
                cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                break;
        }
    }

}
