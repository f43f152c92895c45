/*
 * Abstract base for camera backends, plus a static selector that keeps one current backend for the
 * chosen API and closes the previous one when the type changes. Subclasses supply capability
 * queries and controls, while the base adds preview-size selection and helpers driven by settings.
 * setApiType only records the choice, which takes effect on the next getInstance call.
 */
package com.brilanex.analyzer.camera;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CameraContainer {
    public enum ApiType{
        Camera1,
        Camera2
    }
    /**
     * Defaults to Camera1 and is read only inside getInstance.
     */
    private static ApiType apiType = ApiType.Camera1;

    /**
     * Shared by all callers and also read by isApiMismatch.
     */
    private static CameraContainer current = null;
    public static CameraContainer getInstance() {

        switch (apiType){
            case Camera1:
                // A backend of the other type is closed and dropped before the new type's own
                // singleton is fetched.
                if (current != null && !(current instanceof Camera1Container)){
                    current.close();
                    current = null;
                }
                if (current == null) {
                    current = Camera1Container.getInstance();
                }
                break;
            case Camera2:
                if (current != null && !(current instanceof Camera2Container)){
                    current.close();
                    current = null;
                }
                if (current == null){
                    current = Camera2Container.getInstance();
                }
                break;
        }
        return current;
    }
    public static void setApiType(ApiType type){
        CameraContainer.apiType = type;
    }

    protected CameraContainer() {

    }

    public abstract void setGpuImage(GPUImage image);


    public abstract boolean updateCameraParamsFromSettings();


    public abstract boolean isZoomSupported();

    public abstract float getMaxZoom();

    public abstract void setExposureCompensation(int value);

    public abstract int getPreviewHeight();

    public abstract int getPreviewWidth();


    public abstract int getExposureCompensation();

    public abstract boolean isAutoFocusSupported();

    public enum WhiteBalanceMode {auto, daylight, cloudy_daylight, fluorescent, warm_fluorescent, incandescent, shade, twilight}

    public abstract void setFocusMode(FocusMode focusMode);

    public abstract int getMaxExposureCompensation();
    public abstract int getMinExposureCompensation();
    public boolean isExposureCompensationSupported() {
        // Equal limits mean no adjustable range; min 0 and max 0 give false.
        return getMaxExposureCompensation() != getMinExposureCompensation();
    }

    public abstract WhiteBalanceMode getWhiteBalance();

    public abstract boolean isCameraAvailable();


    protected abstract void setFocusAreas(List<Area> focusAreas);

    /**
     * null, null resets the focus and metering areas.
     */
    public abstract void focusOnTouch(View view, MotionEvent event);




    public enum FocusMode {auto, infinity}

    public abstract Size[] getSupportedSizes();

    /**
     * supportedSizes is a preference list: its first entry that the camera also reports wins. If
     * none matches or the list is null, findBestSize picks from the camera's sizes using the
     * requested dimensions as minimums, with no upper bound and no aspect filter.
     */
    protected Size chooseSize(Size[] supportedSizes) {
        Size bestSize = null;
        Size[] originSizes = getSupportedSizes();
        if (supportedSizes != null) {
            for (Size preferredSize : supportedSizes) {
                for (Size size : originSizes) {
                    if (preferredSize.equals(size)) {
                        bestSize = preferredSize;
                        break;
                    }
                }
                if (bestSize != null) {
                    break;
                }
            }
        }
        if (bestSize == null) {
            int width = SettingsHelper.getInstance().getReqWidth();
            bestSize = findBestSize(originSizes, SettingsHelper.getInstance().getReqHeight(), width, Integer.MAX_VALUE, Integer.MAX_VALUE, new Size(0, 0));
        }
        // Reference comparison: true only when the caller passed the very array that
        // getSupportedSizes returned.
        if (originSizes == supportedSizes) {
            Log.debug("CameraContainer", "Temp preview size chosen: width=" + bestSize.mWidth + " height=" + bestSize.mHeight);
        } else {
            Log.debug("CameraContainer", "Camera preview size chosen: width=" + bestSize.mWidth + " height=" + bestSize.mHeight);
        }
        return bestSize;
    }

    private static Size findBestSize(Size[] choices, int minWidth, int minHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        // Collect the supported resolutions within the limits, split by whether they reach the minimum
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.mWidth;
        int h = aspectRatio.mHeight;
        for (Size option : choices) {
            // Zero aspect width disables the ratio check. Otherwise the height must equal
            // width*h/w in integer arithmetic, so 16:9 at width 1280 needs 720.
            if (option.mWidth <= maxWidth && option.mHeight <= maxHeight &&
                    (w == 0 || option.mHeight == option.mWidth * h / w)) {
                if (option.mWidth >= minWidth && option.mHeight >= minHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the largest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        Size size;
        // Example: a minimum of 1280x720 with choices 640x480, 1280x720 and 1920x1080 gives
        // 1920x1080, the largest area at or above the minimum.
        if (bigEnough.size() > 0) {
            size = Collections.max(bigEnough, new Size.CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            size = Collections.max(notBigEnough, new Size.CompareSizesByArea());
        } else {
            Log.error("CameraContainer", "Couldn't find any suitable preview size");
            // Reached when nothing fits; an empty choices array makes this index throw.
            return choices[0];
        }

        return size;
    }

    public abstract void close();

    public void triggerFocus() {
        setFocusMode(FocusMode.auto);
    }

    /**
     * True when the camera could not be opened and configured.
     */
    public boolean hasOpenFailed() {
        return !isCameraAvailable();
    }

    /**
     * Also true when no backend exists yet, since isApiMismatch then returns false.
     */
    public boolean isUsingPreferredApi() {
        return !isApiMismatch();
    }

    public void applySettings() {
        // Only the focus mode is taken from settings here.
        setFocusMode(SettingsHelper.getInstance().getFocusMode());
    }

    public boolean isApiMismatch() {
        SettingsHelper settings = SettingsHelper.getInstance();
        // Compares the live backend with the settings flag, not with the apiType field set by
        // setApiType.
        return (current instanceof Camera1Container && settings.isCamera2Enabled())
                || (current instanceof Camera2Container && !settings.isCamera2Enabled());
    }

}
