/*
 * Drives one device camera through Camera2 and streams its preview into the GPU renderer's surface
 * texture, with zoom, focus, exposure, white balance and edge settings for the rest of the
 * analyzer. setGpuImage is the entry point: it closes any open camera, selects the back camera and
 * preview size, sets the renderer rotation, creates the surface texture and starts an asynchronous
 * open. The device callback then builds a preview request, copies the stored settings into it and
 * creates a session, whose callback starts the background thread and begins the repeating request.
 * The setters edit the one shared requestBuilder and, once a session exists, most of them reissue
 * it as the repeating request, while the capture callback follows autofocus states and schedules
 * refocus on the main handler. A single-permit semaphore pairs each open with its device callback,
 * so close() waits until a pending open has reported back.
 */
package com.brilanex.analyzer.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Range;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.GPUImageRenderer;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 classes exist only from API level 21, which is why the whole class carries this target.
 */
@TargetApi(value = 21)
public class Camera2Container extends CameraContainer{
    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static Camera2Container instance;
    /**
     * Handed to chooseSize each time a camera is selected; this class never assigns it, so
     * selectCamera passes whatever a caller stored here, null included.
     */
    public Size[] supportedSizes = null;

    /**
     * Leaves the object released and with the back camera and preview size already chosen, so size
     * getters work before setGpuImage runs.
     */
    protected Camera2Container()
    {
        close();
        selectCamera(CameraCharacteristics.LENS_FACING_BACK);
    }


    public static Camera2Container getInstance() {
        if(instance == null)
            instance = new Camera2Container();

        return instance;
    }

    /**
     * Field initializers run before the constructor body, so cameraManager and cameraOpenCloseLock
     * exist when the constructor calls close() and selectCamera. The global context must therefore
     * be set before the first getInstance call.
     */
    CameraManager cameraManager = (CameraManager) GlobalData.getInstance().getContext().getSystemService(Context.CAMERA_SERVICE);

    /**
     * Created by the renderer in setGpuImage and wrapped in a Surface in onOpened; while it is
     * null, onOpened returns before building any request.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Set by selectCamera; it sizes the texture buffer and is the target space of the
     * touch-to-focus mapping.
     */
    private android.util.Size previewSize = null;
    /**
     * Stored by onOpened so that close() can release the device later.
     */
    private CameraDevice cameraDevice = null;
    /**
     * The single preview request that every setter edits; created in onOpened, and most setters
     * return early while it is null.
     */
    private CaptureRequest.Builder requestBuilder = null;
    /**
     * Set in onConfigured; while it is null, setters only change requestBuilder, and their values
     * reach the camera when onConfigured starts the repeating request.
     */
    private CameraCaptureSession captureSession = null;
    /**
     * Capture callbacks of the repeating request run on this thread; it starts in onConfigured and
     * is stopped at the beginning of close().
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Null until selectCamera succeeds; several getters treat null here as no camera available.
     */
    private String selectedCameraId;
    /**
     * Static properties of the selected camera, read by every capability query in this class.
     */
    private CameraCharacteristics cameraCharacteristics;
    /**
     * One permit shared by opening and closing; the device callbacks in deviceStateCallback are
     * the ones that hand it back after an open.
     */
    private  Semaphore cameraOpenCloseLock = new Semaphore(1);



    /**
     * Stops any earlier thread first, so at most one camera thread is running; getLooper waits
     * until the new thread has prepared its looper.
     */
    private void startBackgroundThread() {
        stopBackgroundThread();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }





    /**
     * Does nothing when no thread was started; otherwise the handler fields are cleared only after
     * the thread has finished.
     */
    private void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }

        try {
            // quitSafely lets messages that are already due still run, and join then waits for the
            // thread to end; if join is interrupted, the fields keep their old values.
            backgroundThread.quitSafely();
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            Log.error("Camera2Container", "stopBackgroundThread error", e);
        }
        // Drops a pending delayed refocus on the main handler, so it cannot fire after the camera
        // has stopped.
        GlobalData.getInstance().getHandler().removeCallbacks(unlockFocusRunnable);
    }




    /**
     * Stops the callback thread, then waits for the permit without a time limit, so a pending open
     * must deliver a device callback first; the session is closed before the device.
     */
    @Override
    public void close() {
        stopBackgroundThread();
        try {
            // An interrupt while waiting is rethrown as a RuntimeException.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }


    /**
     * Restarts the whole preview pipeline for a new GPU image; any exception, including the ones
     * openCamera rethrows, is only logged.
     */
    @Override
    public void setGpuImage(GPUImage gpuImage) {
        try {
            close();

            selectCamera(CameraCharacteristics.LENS_FACING_BACK);

            SettingsHelper.getInstance().refreshRestartFlag();


            applySettings();



            final GLSurfaceView glSurfaceView = gpuImage.getGLSurfaceView();
            final GPUImageRenderer renderer = gpuImage.getRenderer();
            // Continuous rendering makes the GL view keep drawing, so new preview frames appear
            // without explicit render requests.
            if (glSurfaceView != null) {
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }


            // degrees stays 0, so both branches below reduce to the sensor orientation; for
            // example a back camera with orientation 90 gives (90 - 0 + 360) % 360 = 90.
            int degrees = 0;

            int facing = CameraCharacteristics.LENS_FACING_BACK;
            // Defaults for when characteristics are missing; a null key value fails on unboxing,
            // the exception is swallowed and these values remain.
            int sensorOrientation = 90;
            try {
                facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            }catch (Exception e){
            }

            int rotation;
            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                rotation = (sensorOrientation - degrees + 360) % 360;
            } else {
                rotation = (sensorOrientation + degrees) % 360;
            }
            // Any value other than 90, 180 and 270 renders unrotated through the shared default
            // branch.
            switch (rotation) {
                case 0:
                default:
                    renderer.setRotationWithFlip(Rotation.NORMAL, false, false);
                    break;
                case 90:
                    renderer.setRotationWithFlip(Rotation.ROTATION_90, false, false);
                    break;
                case 180:
                    renderer.setRotationWithFlip(Rotation.ROTATION_180, false, false);
                    break;
                case 270:
                    renderer.setRotationWithFlip(Rotation.ROTATION_270, false, false);
                    break;
            }

            // The renderer receives the preview width and height through getPreviewWidth() and
            // getPreviewHeight().
            surfaceTexture = renderer.createSurfaceTexture(getPreviewWidth(),getPreviewHeight());
            // Only starts the open; preview begins later in the device and session callbacks.
            openCamera();
        } catch (Exception e) {
            Log.error("Camera2Container", "Camera failed to open", e);
        }
    }




    /**
     * Waits up to 2.5 seconds for the permit; after a successful openCamera call the permit is
     * released by a device callback, not by this method.
     */
    @TargetApi(value = 21)
    private void openCamera(){
        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            Context context = GlobalData.getInstance().getContext();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted


                try {
                    // If openCamera throws, no device callback will follow, so the permit is
                    // returned here before the exception moves on.
                    cameraManager.openCamera(selectedCameraId, deviceStateCallback, backgroundHandler);
                } catch (Exception e) {
                    cameraOpenCloseLock.release();
                    throw e;
                }
            }else{
                // Without camera permission no open is attempted; the permit goes back and a toast
                // is posted to the main handler, since toasts need a looper thread.
                cameraOpenCloseLock.release();
                GlobalData.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GlobalData.getInstance().getContext(), "Unable to open camera: permission denied", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }catch (Throwable t){
            // Checked exceptions such as InterruptedException from tryAcquire or
            // CameraAccessException from openCamera leave without a throws clause; setGpuImage
            // catches them.
            throw sneakyThrow(t);
        }

    }


    /**
     * Falls back to the first listed camera and replaces it with the first one whose lens faces
     * faceDirection; with ids 0 back and 1 front, LENS_FACING_FRONT selects 1.
     */
    private void selectCamera(int faceDirection) {
        try {
            // An empty id list throws here; the error is logged and the previous id and
            // characteristics stay in place.
            String cameraId = cameraManager.getCameraIdList()[0];
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == faceDirection) {
                    cameraId = id;
                    break;
                }
            }

            selectedCameraId = cameraId;
            cameraCharacteristics = cameraManager.getCameraCharacteristics(selectedCameraId);
        } catch (Exception e) {
            Log.error("Camera2Container", "selectCameraAndPreviewSize error",e);
        }

        // Runs even when the lookup failed, so the preview size is recomputed from supportedSizes
        // on every call.
        Size s = chooseSize(supportedSizes);
        previewSize = new android.util.Size(s.mWidth, s.mHeight);

    }




    /**
     * Returns false until onOpened has created the builder; otherwise it copies stored settings
     * into the builder and returns true unless a step throws.
     */
    @Override
    public synchronized boolean updateCameraParamsFromSettings() {
        if(selectedCameraId == null || requestBuilder == null)
            return false;

        applySettings();

        boolean result = false;

        try {

            SettingsHelper settings = SettingsHelper.getInstance();

            // White balance changes only when the builder already holds one of the mapped modes
            // and it differs; with no mapped mode in the template nothing is set.
            WhiteBalanceMode whiteBalanceMode = getWhiteBalance();
            WhiteBalanceMode desiredWB = settings.getWhiteBalanceMode();

            if(whiteBalanceMode != null && whiteBalanceMode != desiredWB)
                setWhiteBalanceMode(desiredWB);

            // Zoom is applied only when isZoomSupported() is true.
            if(isZoomSupported())
                setZoom(settings.getCameraZoom());

            // The type is compared with a string resource id; only the disabled type resets the
            // offset, other types keep the current value.
            if (settings.getExposureCompensationType() == R.string.disabled_capital)
            {
                setExposureCompensation(0);// Reset the exposure value
            }

            // OFF is preferred; FAST is the fallback, and setEdgeMode does nothing when FAST is
            // not listed either.
            if(settings.isSetSharpnessToMinimum()){

                if(isEdgeModeSupported(CaptureRequest.EDGE_MODE_OFF))
                    setEdgeMode(CaptureRequest.EDGE_MODE_OFF);
                else
                    setEdgeMode(CaptureRequest.EDGE_MODE_FAST);
            }

            // This final reissue also carries the zoom, because setZoom only writes the builder;
            // without a session the values wait for onConfigured.
            if(captureSession != null)
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );

            result = true;

        } catch (Throwable e) {
            Log.error("Camera2Container", "updateCameraParamsFromSettings error:", e);
        }


        return result;
    }

    /**
     * Example: active array 4000x3000 and max digital zoom 4 give maxZoom 40, a largest-zoom crop
     * of 1000x750, and gaps of 1500 and 1125 on each side. Dividing by 100 first gives 15 and 11.
     * With value 50 that is 750 and 550, which round down to 748 and 548. The crop region is then
     * (748, 548, 3252, 2452).
     */
    public synchronized void setZoom(float value) {
        float maxZoom = getMaxZoom();
        Rect m = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // getMaxZoom() is the maximum digital zoom scaled by 10.
        int cropW = (int) (m.width() / (maxZoom / 10));
        int cropH = (int) (m.height() / (maxZoom / 10));

        int difW = (m.width() - cropW) / 2;
        int difH = (m.height() - cropH) / 2;

        // value works as a percentage of the margin, 0 keeping the full sensor array; the int cast
        // drops any fractional part of value.
        difW = difW / 100;
        difW *= (int) value;

        difH = difH / 100;
        difH *= (int) value;

        //Round down to a multiple of 4
        difW = difW >> 2;
        difW = difW << 2;

        difH = difH >> 2;
        difH = difH << 2;

        // Equal margins are cut from opposite sides, so the crop stays centered on the sensor;
        // with maxZoom 10 the margins are 0 and the crop is the whole array.
        Rect zoom = new Rect(difW, difH, m.width() - difW, m.height() - difH);
        // Only the builder changes here; the camera sees the crop once a caller reissues the
        // request, as updateCameraParamsFromSettings does.
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
    }

    @Override
    public boolean isZoomSupported() {
        // This is true only when the camera reports a maximum digital zoom above 1.0, because
        // getMaxZoom scales that value by 10.
        return getMaxZoom() > 10f;
    }

    /**
     * A missing key fails on unboxing before the assignment and leaves 1.0, which isZoomSupported
     * reads as no zoom; a maximum digital zoom of 4.0 returns 40.
     */
    @Override
    public float getMaxZoom() {
        float zoomRatio = 1.0f;
        try {
            zoomRatio = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            zoomRatio = 10 * zoomRatio;
            if(zoomRatio < 1.0f)
                zoomRatio = 1.0f;
        }catch (Exception e){

        }

        return zoomRatio;
    }

    @Override
    public int getPreviewWidth() {
        //previewSize can be null
        return previewSize.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        //previewSize can be null
        return previewSize.getHeight();
    }

    @Override
    public boolean isAutoFocusSupported() {
        // True when FocusMode.auto is available.
        return isFocusModeSupported(FocusMode.auto);
    }

    /**
     * Maps the app focus mode to the Camera2 AF mode that setFocusMode would pick and checks that
     * the camera lists it; a null mode list or a thrown exception gives false.
     */
    private boolean isFocusModeSupported(FocusMode focusMode) {
        boolean result = false;


        try {

            int[] modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

            int requestedCamera2Mode = -1;

            switch (focusMode)   {
                case auto:
                    requestedCamera2Mode = CameraCharacteristics.CONTROL_AF_MODE_AUTO;

                    // Mirrors the choice in setFocusMode, so auto is checked against continuous
                    // picture when focus distance is not supported.
                    if(!isFocusDistanceSupported())
                        requestedCamera2Mode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

                    break;
                case infinity:
                    requestedCamera2Mode = CameraCharacteristics.CONTROL_AF_MODE_OFF;
                    break;
                // Modes other than auto and infinity map to -1, which no camera lists, so they are
                // reported unsupported.
                default:
                    requestedCamera2Mode = -1;
            }

            if(modes != null) {
                for (int mode : modes) {
                    if ( mode == requestedCamera2Mode) {
                        result = true;
                    }
                }
            }

        } catch (Exception e) {

        }

        return result;
    }




    /**
     * Unsupported modes and a missing builder are ignored; any failure while applying the mode is
     * logged, not thrown.
     */
    @Override
    public synchronized void setFocusMode(FocusMode focusMode) {
        if(requestBuilder == null){
            return;
        }

        if(!isFocusModeSupported(focusMode)){
            Log.warn("Camera2Container", "Error setFocusMode - unsupported mode: "+focusMode.name());
            return;
        }




        try {

            switch (focusMode) {
                case auto:
                    // While the last reported AF state is an active scan, the auto branch changes
                    // nothing and sends no request.
                    if(lastAfState == null || lastAfState != CameraCharacteristics.CONTROL_AF_STATE_ACTIVE_SCAN)
                    {
                        if(isFocusDistanceSupported())
                        {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_AUTO);
                        }else
                        {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }

                        if(captureSession != null)
                            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );
                    }

                    break;

                case infinity:

                    // For infinity the lens is driven manually: autofocus is turned off and a
                    // fixed focus distance is set below.
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_OFF);

                    // Takes the larger of the minimum focus distance and each listed focal length;
                    // minimum 10.0 with focal lengths {4.2} keeps 10.0, minimum 0 with {4.2} gives
                    // 4.2, and a result of 0 leaves the distance unset.
                    float [] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    Float minFocusDist = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

                    if(minFocusDist != null && focalLengths != null)
                    {
                        for(float focalLength : focalLengths )
                        {
                            if(focalLength > minFocusDist)
                            {
                                minFocusDist = focalLength;
                            }
                        }

                        if(minFocusDist > 0.0f)
                            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, minFocusDist);
                    }

                    if(captureSession != null)
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );

                    break;

            }
        } catch (Throwable e) {
            Log.error("Camera2Container", "Error setFocusMode",e);
        }
    }



    /**
     * Upper end of the compensation range in camera steps; 0 when no camera is selected, the range
     * is missing or the read throws.
     */
    @Override
    public int getMaxExposureCompensation() {
        int result = 0;
        if(selectedCameraId == null)
            return result;

        try {
            Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if(range != null)
                result = range.getUpper();
        }catch (Exception e){
            Log.error("Camera2Container", "getMaxExposureCompensation error", e);
        }

        return result;
    }

    /**
     * Lower end of the same range, with the same 0 fallback as the maximum.
     */
    @Override
    public int getMinExposureCompensation() {
        int result = 0;
        if(selectedCameraId == null)
            return result;

        try {
            Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if(range != null)
                result = range.getLower();
        }catch (Exception e){
            Log.error("Camera2Container", "getMinExposureCompensation error", e);
        }

        return result;
    }

    /**
     * Ignored before the builder exists or when compensation is unsupported; errors while sending
     * are logged.
     */
    @Override
    public synchronized void setExposureCompensation(int value) {
        if(requestBuilder == null || !isExposureCompensationSupported())
            return;

        try {
            // Compensation applies only while auto-exposure runs, so AE is switched on together
            // with the value.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            if(captureSession != null)
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );
        } catch (Exception e) {
            Log.error("Camera2Container", "CameraContainer2: setExposureCompensation error", e);
        }
    }

    /**
     * Returns the value last written to the builder, not one read back from capture results; 0
     * before the builder exists or when the key is unset.
     */
    @Override
    public int getExposureCompensation() {
        int result = 0;
        if(requestBuilder == null)
            return result;

        Integer compensation = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if(compensation != null)
            result = compensation;

        return result;
    }




    /**
     * Receives the result of openCamera; each of its three methods hands the permit back.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // openCamera takes the single permit and, once the open has started, does not release
            // it itself, so the permit stays held while the device opens asynchronously. onOpened,
            // onError and onDisconnected each release it, and close() waits on it. Any new callback
            // path must release it too, or the next close() blocks forever.
            cameraOpenCloseLock.release();
            Log.info("Camera2Container", "onOpened");
            // Kept in the field so that close() can release the device later.
            cameraDevice = camera;

            if(surfaceTexture == null)
            {
                Log.warn("Camera2Container", "texture is null");
                return;
            }

            // Sizing the buffer before wrapping it makes the camera produce frames of previewSize
            // into the texture.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            try{
                // No session exists yet, so updateCameraParamsFromSettings only fills the builder;
                // onConfigured sends the result.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                updateCameraParamsFromSettings();
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            // The preview surface is both the request target and the session's only output,
            // because a request may only target surfaces its session was created with.
            requestBuilder.addTarget(previewSurface);

            try{
                // A null handler makes the session callbacks run on the looper of the thread
                // delivering onOpened.
                camera.createCaptureSession(Collections.singletonList(previewSurface),sessionStateCallback, null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Closes the device it is given; the cameraDevice field is left as it was.
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraOpenCloseLock.release();
            // Closing here releases the camera so that another open can succeed.
            cameraDevice.close();
            Log.warn("Camera2Container", "CameraDevice onError: "+error);

        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Log.warn("Camera2Container", "onDisconnected");
        }
    };





    /**
     * Receives the result of createCaptureSession and starts the preview once the session is
     * ready.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            Log.info("Camera2Container", "onConfigured");
            captureSession = session;
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // The background thread starts only now, so the callbacks of the repeating request
            // below run on it.
            startBackgroundThread();

            try{
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            }catch (Exception e){
                Log.warn("Camera2Container", e.getMessage());
            }

        }

        // Only logs; captureSession stays null, so setters keep editing the builder without
        // reaching the camera.
        @Override
        public void onConfigureFailed( CameraCaptureSession session) {
            Log.warn("Camera2Container", "CameraCaptureSession Configure failed");
        }

    };




    /**
     * Receives results of the repeating request and of single trigger captures and turns AF state
     * changes into refocus scheduling.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =  new CameraCaptureSession.CaptureCallback() {
        // Both partial and full results come here; a state is handled only when it differs from
        // the last one seen, so repeated results of the same state do nothing.
        private void processResult(CaptureResult result){
            // With AF off or unset in the builder no state is tracked and the last state is
            // cleared.
            Integer controlAfMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if(controlAfMode == null || controlAfMode ==  CaptureRequest.CONTROL_AF_MODE_OFF ) {
                lastAfState = null;
                return;
            }

            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Handler handler = GlobalData.getInstance().getHandler();
            // A result without an AF state skips the switch but is still stored below, clearing
            // lastAfState.
            if(afState != null && !afState.equals(lastAfState)) {
                switch (afState) {

                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_INACTIVE");
                        handler.removeCallbacks(unlockFocusRunnable);
                        //no new trigger right after an active scan
                        if(lastAfState == null || lastAfState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                            triggerAutoFocus();
                        break;

                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN");
                        break;

                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                        handler.removeCallbacks(unlockFocusRunnable);
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED");
                        break;

                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN");
                        break;

                    // After a successful lock a refocus is scheduled 5 seconds later on the main
                    // handler; each new event replaces the pending one.
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED");
                        handler.removeCallbacks(unlockFocusRunnable);
                        handler.postDelayed(unlockFocusRunnable, 5000);
                        break;

                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                        handler.removeCallbacks(unlockFocusRunnable);
                        // A failed lock retries sooner, after 1 second.
                        handler.postDelayed(unlockFocusRunnable, 1000);
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                        break;

                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                        handler.removeCallbacks(unlockFocusRunnable);
                        android.util.Log.d("Camera2Container","CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED");
                        break;
                }
            }

            // Stored after the switch, so the INACTIVE branch above still sees the previous state.
            lastAfState = afState;
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            processResult(result);
        }


    };






    /**
     * Reports only whether selectCamera found an id, not whether the device is open.
     */
    @Override
    public boolean isCameraAvailable() {
        boolean result= true;
        if(selectedCameraId == null) {
            result = false;

            Log.warn("Camera2Container", "CameraContainer2: mSelectedCameraID == null");
        }

        return result;
    }


    /**
     * Converts the sizes Camera2 offers for SurfaceTexture output into the SDK Size type.
     */
    @Override
    public Size[] getSupportedSizes() {
        Size[] result;

        try {
            StreamConfigurationMap streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] sizes = streamMap.getOutputSizes(SurfaceTexture.class);
            result = new Size[sizes.length];
            for(int i = 0; i < result.length; i++) {
                result[i] = new Size(sizes[i].getWidth(), sizes[i].getHeight());
            }
        }catch (Exception e){
            // Any failure, such as missing characteristics or no stream map, yields an empty array
            // instead of null.
            result = new Size[0];
            Log.warn("Camera2Container", e.getMessage());
        }


        return result;
    }

    /**
     * Maps a touch to a 20 by 20 focus rectangle and sets auto focus; with no view or event it
     * sends the default region instead.
     */
    @Override
    public synchronized void focusOnTouch(View view, MotionEvent motionEvent) {
        List<Area> focusAreas = null;
        if(view != null && motionEvent != null) {
            // Preview and view are treated as a quarter turn apart: preview width pairs with view
            // height and preview height with view width.
            double xFactor = previewSize.getWidth() / (double) (view.getHeight());
            double yFactor =  previewSize.getHeight() / (double) view.getWidth();
            double offsetX = 0;
            double offsetY = 0;

            // The smaller factor is used for both axes, and the leftover on the other axis becomes
            // a centering offset.
            if (xFactor < yFactor) {
                offsetX = (previewSize.getHeight() - (view.getWidth() * xFactor)) / 2.0;
                yFactor = xFactor;

            } else {
                offsetY = (previewSize.getWidth() - (view.getHeight() * yFactor)) / 2.0;
                xFactor = yFactor;
            }
            // Now configure the focus area.
            double focusX = motionEvent.getX() * xFactor + offsetX;
            double focusY = motionEvent.getY() * yFactor + offsetY;
            double middle = previewSize.getHeight() / 2.0;

            // focusX is mirrored around the middle of the preview height; preview 1920x1080 with
            // view 1080x1920 gives both factors 1, so a touch at (540, 960) yields focusX 540 and
            // focusY 960.
            focusX = middle - (focusX - middle);

            int factor = 10;

            //check bounds
            if(focusY < factor){
                focusY = factor;
            }else if(focusY > view.getHeight() - factor){
                focusY = view.getHeight() - factor;
            }

            if(focusX < factor){
                focusX = factor;
            }else if(focusX > view.getWidth() - factor){
                focusX = view.getWidth() - factor;
            }

            // focusY becomes the horizontal axis and focusX the vertical one; the example above
            // gives the rectangle (950, 530, 970, 550).
            Rect touchRect = new Rect(
                    (int) focusY - factor,
                    (int) focusX - factor,
                    (int) focusY + factor,
                    (int) focusX + factor);
            // Submit focus areas; they are passed on as CONTROL_AF_REGIONS
            focusAreas = new ArrayList<Area>(1);
            // 1000 is the highest metering weight Camera2 accepts.
            focusAreas.add(new Area(touchRect, 1000));
            // AF mode is set before setFocusAreas sends its START trigger.
            setFocusMode( FocusMode.auto);

        }else
            applySettings();

        setFocusAreas(focusAreas);
    }



    /**
     * Writes the areas as AF regions and sends one START trigger; failures are logged, not thrown.
     */
    @Override
    protected void setFocusAreas(List<Area> focusAreas) {
        try {
            MeteringRectangle [] rectangles;
            if (focusAreas != null && !focusAreas.isEmpty())
            {
                rectangles = new MeteringRectangle[focusAreas.size()];
                for(int j = 0; j < rectangles.length;j++) {
                    Area area = focusAreas.get(j);
                    rectangles[j] = new MeteringRectangle(area.rect, area.weight);
                }
            }
            else{
                // A single zero-weight rectangle tells Camera2 to ignore the region, which stands
                // for no focus area.
                rectangles = new MeteringRectangle[1];
                rectangles[0] = new MeteringRectangle(0, 0, 0, 0, 0);
            }

            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
            // The trigger travels in one single capture and is cleared afterwards, so the
            // repeating request does not restart focus on every frame.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            if(captureSession != null)
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);

            // Without a session no trigger is sent, but the regions stay in the builder for later
            // requests.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

        } catch (Exception e) {
            Log.error("Camera2Container","CameraContainer2: setFocusAreas(List<Area> value) error", e);
        }
    }

    /**
     * Ignored when the builder is missing or the mode is not listed; otherwise the request is
     * reissued when a session exists.
     */
    private void setEdgeMode(int mode)
    {
        if(requestBuilder == null || !isEdgeModeSupported(mode))
            return;

        try {
            requestBuilder.set(CaptureRequest.EDGE_MODE, mode);
            if(captureSession != null)
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );
        } catch (Exception e) {
            Log.error("Camera2Container", "CameraContainer2: setEdgeMode error", e);
        }
    }



    /**
     * Stops at the first match; false when characteristics or the mode list are missing.
     */
    public boolean isEdgeModeSupported(int mode)
    {
        if(cameraCharacteristics == null)
            return false;

        boolean isModeSupported = false;
        int[] modes = cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        if(modes != null)
        {
            for(int i =0; i < modes.length && !isModeSupported ; i++)
            {
                isModeSupported = mode == modes[i];
            }
        }
        return isModeSupported;
    }


    /**
     * Reads the mode from the builder, not from capture results; an unset key or a mode outside
     * the eight mapped ones gives null.
     */
    @Override
    public WhiteBalanceMode getWhiteBalance() {
        if(requestBuilder == null)
            return null;

        WhiteBalanceMode result = null;
        Integer mode = requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
        if(mode != null)
        {
            switch (mode)
            {
                case CameraCharacteristics.CONTROL_AWB_MODE_AUTO:
                    result = WhiteBalanceMode.auto;
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    result = WhiteBalanceMode.cloudy_daylight;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT:
                    result = WhiteBalanceMode.daylight;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT:
                    result = WhiteBalanceMode.fluorescent;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT:
                    result = WhiteBalanceMode.incandescent;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_SHADE:
                    result = WhiteBalanceMode.shade;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT:
                    result = WhiteBalanceMode.twilight;
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                    result = WhiteBalanceMode.warm_fluorescent;
                    break;
            }
        }
        return result;
    }

    /**
     * Enum values without a case keep -1 and are only logged; null or a missing builder return at
     * once.
     */
    private void setWhiteBalanceMode(WhiteBalanceMode mode) {

        if(requestBuilder == null || mode == null)
            return;

        int camera2mode = -1;
        switch (mode) {
            case auto:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_AUTO;

                break;
            case daylight:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT;

                break;
            case cloudy_daylight:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;

                break;
            case fluorescent:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT;

                break;
            case warm_fluorescent:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT;

                break;
            case incandescent:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT;

                break;
            case shade:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_SHADE;

                break;
            case twilight:
                camera2mode = CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT;
                break;
        }

        if(camera2mode >= 0) {
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, camera2mode);
                if(captureSession != null)
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler );
            } catch (Exception e) {
                Log.error("Camera2Container", "CameraContainer2: setWhiteBalance error", e);
            }
        }
        else
        {

            Log.warn("Camera2Container", "CameraContainer2: setWhiteBalance error - mode not found:"+mode.name());

        }
    }


    /**
     * Last AF state seen by the capture callback, null when AF is off or no state was reported;
     * setFocusMode reads it to skip changes during an active scan.
     */
    private Integer lastAfState=null;
    /**
     * Posted on the main handler after a lock to restart focus; removed once focus settles or the
     * background thread stops.
     */
    private Runnable unlockFocusRunnable = new Runnable() {
        @Override
        public void run() {
            triggerAutoFocus();
        }
    };

    /**
     * Public entry for the same single AF trigger used by the refocus runnable.
     */
    @Override
    public void triggerFocus() {
        triggerAutoFocus();
    }

    /**
     * Does nothing until onConfigured has set the session and started the background handler.
     */
    public synchronized void triggerAutoFocus() {
        if(captureSession == null || requestBuilder == null || backgroundHandler == null)
            return;

        CaptureRequest request;
        try {

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            request = requestBuilder.build();
            // The trigger is cleared in the builder before the capture is sent, so only this one
            // built request carries START.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            captureSession.capture(request, captureCallback, backgroundHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns 0 when no camera is selected or the key is missing; Camera2 reports 0 for
     * fixed-focus lenses.
     */
    private float getMinFocusDistance()
    {
        if(selectedCameraId == null)
            return 0.0f;

        Float result = null;
        try{
            result = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }
        catch (final Exception e){
            android.util.Log.e("Camera2Container","isHardwareLevelSupported Error", e);
        }

        return result != null ? result : 0.0f;
    }


    /**
     * With the level constants below, the first test holds for LEGACY and LEVEL_3 cameras and
     * fails for LIMITED and FULL, which then need a positive minimum focus distance.
     */
    private boolean isFocusDistanceSupported()
    {
        return isHardwareLevelAtLeast(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) || (getMinFocusDistance() > 0);
    }



    /**
     * LEGACY has value 2, above LIMITED 0 and FULL 1, so a LEGACY camera matches only LEGACY;
     * other levels compare numerically, e.g. FULL (1) is at least LIMITED (0).
     */
    @TargetApi(value = 21)
    private boolean isHardwareLevelAtLeast(int level)
    {
        if(selectedCameraId == null)
            return false;

        boolean result = false;
        try{
            Integer supportedHardwareLevel = getHardwareLevel();
            if(supportedHardwareLevel != null){
                if (supportedHardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    result = (level == supportedHardwareLevel);
                } else {
                    result = (level <= supportedHardwareLevel);
                }
            }
        }
        catch (final Exception e){
            android.util.Log.e("Camera2Container","isHardwareLevelSupported Error", e);
        }

        return result;
    }

    /**
     * Null when the key is missing; throws when no characteristics have been loaded.
     */
    public Integer getHardwareLevel()
    {
        return cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }



    /**
     * Null input gives null; a level not listed is shown with its number after the prefix.
     */
    public String hardwareLevelToString(Integer hardwareLevel)
    {
        String result = null;


        if(hardwareLevel != null)
        {
            switch(hardwareLevel) {
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    result = "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    result = "INFO_SUPPORTED_HARDWARE_LEVEL_FULL";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    result = "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    result = "INFO_SUPPORTED_HARDWARE_LEVEL_3";
                    break;
                default:
                    result = "UNKNOWN_VALUE_" + hardwareLevel;
            }
        }
        return result;

    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown
        // unchanged; the return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }


}
