/*
 * Runs a camera scan screen that passes camera frames through a GPU color-matrix filter, analyzes
 * each filtered RGBA frame in native code and, when enabled, looks for QR codes or barcodes in it.
 * On resume, once permissions are granted, startCamera sets the crop, hands the GPUImage to the
 * shared CameraContainer and registers the frame listener; onPause removes the listeners and
 * closes the camera. Each frame goes through processFrame, which copies the buffer, runs the
 * native and barcode analyzers, attaches the native log, draws a preview bitmap and reports the
 * result. takePicture arms a one-shot callback that the next frame passing shouldSaveFrame uses to
 * write images, logs and, in troubleshoot mode, settings dumps.
 */
package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.brilanex.analyzer.AnalysisResult;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.ColorMatrixFilter;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.GPUImageRenderer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.Vector3;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.BarcodeAnalyzer;
import com.brilanex.app_sdk.utils.BitmapUtils;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.sdk.Brilanex;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CameraScanActivity extends CameraScannerActivity {

    /**
     * Created in initGPUImage; stays null if construction throws, in which case startCamera tries
     * again.
     */
    private GPUImage mGPUImage;
    /**
     * Native analyzer; checkAvailable gates the work done for every frame.
     */
    private JniConnector mJniConnector = JniConnector.getInstance();
    /**
     * Holds the renderer's latest frame buffer by reference; it is read and rewound, not copied.
     */
    private ByteBuffer mBuffer = null;
    /**
     * Direct buffer reused across frames and reallocated only when the frame size changes; it is
     * later drawn and saved as the processed frame, while mBuffer is drawn and saved as the input.
     */
    private ByteBuffer mInputCopyBuffer = null;
    /**
     * One-shot save request: saveFrame(callback) sets it, the four-argument saveFrame clears it
     * before writing files, and null means no save is pending.
     */
    private ResultCallback<ArrayList<File>> mSaveFrameCallback;
    private BarcodeAnalyzer mBarcodeAnalyzer;
    /**
     * True for a delay after a non-empty native log; copied into each result's finished flag.
     */
    private boolean mShouldFixateExposure;

    /**
     * Keeps the permission request to one attempt per activity instance, so a denial does not
     * re-prompt on every resume.
     */
    private boolean mPermissionRequested = false;

    /**
     * Initial values come from settings; updateBarcodeAnalyzer re-reads both flags.
     */
    protected boolean mQRcodeScannerEnabled = mSettingsHelper.isQrCodeEnabled();
    protected boolean mBarcodeScannerEnabled = mSettingsHelper.isBarcodeEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On an unsupported device the surface view is detached and GPU setup is skipped; onResume
        // then shows a message and finishes.
        if (!isSupported()) {
            ((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
            mSurfaceView = null;
            return;
        }

        updateBarcodeAnalyzer();
        initGPUImage();
    }

    /**
     * Receives each filtered RGBA frame; isFinished returns false, and stopCamera removes the
     * listener explicitly.
     */
    GPUImageRenderer.FrameListener mProcessOnRGBAAvailable = new GPUImageRenderer.FrameListener() {
        @Override
        public void onFrame(ByteBuffer b) {
            processFrame(b);
        }

        @Override
        public boolean isFinished() {
            return false;
        }
    };

    /**
     * Registered only when FPS display is enabled, so the label is updated once per rendered
     * frame.
     */
    Runnable mRunOnFPSChange = new Runnable() {
        @Override
        public void run() {
            mFpsTextView.setText("FPS: " + mGPUImage.getRenderer().getFrameRate());
        }
    };

    /**
     * Binds the GPU pipeline to the surface view, then pushes the color filter and detection
     * thresholds; failures are only logged, which can leave mGPUImage null.
     */
    private void initGPUImage() {
        try {
            mGPUImage = new GPUImage(this);
            mGPUImage.setGLSurfaceView(mSurfaceView);
            updateDetectParams();
        } catch (Exception e) {
            Log.error(TAG, "initGPUImage() failed", e);
        }
    }

    /**
     * Example: a 640x480 request sets the crop center to (320, 240) with a 640x480 crop, i.e. the
     * crop is centered on the requested area.
     */
    private void startCamera() {
        if (mGPUImage == null) {
            Log.debug(TAG, "startCamera() error: mGPUImage == null");
            initGPUImage();
        }
        // Without permissions nothing is registered, so no frames reach processFrame.
        if (!permissionsGranted())
            return;
        try {
            mGPUImage.setCrop(new Point(mReqWidth / 2, mReqHeight / 2), mReqWidth, mReqHeight);
            CameraContainer.getInstance().setGpuImage(mGPUImage);
            mGPUImage.addFrameListener(mProcessOnRGBAAvailable);
            if (mSettingsHelper.isDisplayFps()) {
                mGPUImage.addOnFrameRenderedCallback(mRunOnFPSChange);
            }
        } catch (Exception e) {
            Log.error(TAG, "startCamera() error", e);
        }
    }

    /**
     * Null-guarded because initialization may have failed; the camera container is only closed
     * when permissions are granted, the same condition startCamera requires.
     */
    private void stopCamera() {
        if (mGPUImage != null) {
            mGPUImage.removeOnFrameRenderedCallback(mRunOnFPSChange);
            mGPUImage.removeFrameListener(mProcessOnRGBAAvailable);
        }
        if (permissionsGranted())
            CameraContainer.getInstance().close();
    }

    @Override
    protected void onPause() {
        stopCamera();
        // Drops any pending capture request without calling it, and the shoot button is re-enabled
        // because that callback will not fire.
        saveFrame(null);
        mShootBtn.setEnabled(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isSupported()) {
            DialogFactory.getInstance().createMessageDialog(this, getString(R.string.unsupported_device_or_android_version), new ResultCallback<Void>() {
                @Override
                public void onResult(Void result, Throwable error) {
                    finish();
                }
            }).show();
            return;
        }
        // Clears exposure fixation left over from before the pause.
        mShouldFixateExposure = false;
        if (permissionsGranted()) {
            CameraContainer cameraContainer = CameraContainer.getInstance();
            if (!cameraContainer.isCameraAvailable() || cameraContainer.isUsingPreferredApi()) {
                SettingsHelper.getInstance().initialize();
            }
            this.startCamera();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            requestPermissions(mPermissions, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean granted, Throwable e) {
                    if (!granted) {
                        Brilanex.getInstance().raiseError(R.string.permissions_error_message, false);
                        DialogFactory.getInstance().createMessageDialog(getContext(), getString(R.string.permissions_error_message), new ResultCallback<Void>() {
                            @Override
                            public void onResult(Void result, Throwable error) {
                                finish();
                            }
                        }).show();
                    }
                }
            });
        }
    }

    private boolean isSupported() {
        return GPUImage.isSupported(this) && !isUnsupportedDevice();
    }

    private boolean isUnsupportedDevice() {
        return false;
    }

    /**
     * Scores seven build-property checks and returns true only when at least five match; four
     * matches give false.
     */
    private boolean isEmulator() {
        int points = 0;
        if (Build.PRODUCT.toLowerCase().contains("sdk") || Build.PRODUCT.equalsIgnoreCase("vbox86p"))
            ++points;
        if (Build.MANUFACTURER.equals("unknown") || Build.MANUFACTURER.equalsIgnoreCase("Genymotion"))
            ++points;
        if (Build.BRAND.toLowerCase().contains("generic"))
            ++points;
        if (Build.DEVICE.toLowerCase().contains("generic") || Build.DEVICE.equals("vbox86p"))
            ++points;
        if (Build.MODEL.toLowerCase().contains("sdk"))
            ++points;
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86"))
            ++points;
        if (Build.FINGERPRINT.toLowerCase().contains("generic"))
            ++points;
        return points > 4;
    }

    @Override
    protected void takePicture(ResultCallback<ArrayList<File>> callback) {
        // Fails at once when there is no pictures folder; otherwise the files are written later,
        // by the first frame that passes shouldSaveFrame.
        if (mGlobalData.getPicturesDir() == null) {
            callback.onResult(null, new Exception("SDCard is not accessible"));
        } else {
            // Disabled until onPause re-enables it.
            mShootBtn.setEnabled(false);
            saveFrame(callback);
        }
    }

    @Override
    protected void setCropCenter(int x, int y) {
        if (mGPUImage != null) {
            mGPUImage.setCrop(new Point(x, y), mSettingsHelper.getReqWidth(), mSettingsHelper.getReqHeight());
        }
    }

    /**
     * Re-pushes detection parameters and barcode mode before telling the camera container to apply
     * the settings.
     */
    @Override
    public void refreshCameraSettings() {
        if (!permissionsGranted())
            return;
        updateDetectParams();
        updateBarcodeAnalyzer();
        SettingsHelper.getInstance().refreshRestartFlag();
        CameraContainer.getInstance().applySettings();
    }

    private void processFrame(final ByteBuffer b) {
        if (mJniConnector.checkAvailable()) {
            final AnalysisResult result = new AnalysisResult();
            result.startTime = mGPUImage.getRenderer().getLastReadTime();
            // Filled by the native analyzer; MarkerInfo later reads it as 32-byte marker data.
            result.codes = new int[33];

            mBuffer = b;
            // Example: a 640x480 RGBA frame is 1,228,800 bytes; the copy buffer is kept until the
            // frame capacity changes.
            if (mInputCopyBuffer != null && mInputCopyBuffer.capacity() != mBuffer.capacity())
                mInputCopyBuffer = null;
            if (mInputCopyBuffer == null) {
                mInputCopyBuffer = ByteBuffer.allocateDirect(mBuffer.capacity());
            }
            // clear resets position and limit and rewind moves the source to byte 0, so put copies
            // the whole frame.
            mInputCopyBuffer.clear();
            mBuffer.rewind();
            mInputCopyBuffer.put(mBuffer);
            result.markTime = Calendar.getInstance().getTimeInMillis();
            // put advanced both positions to the end, so both are rewound before the native call
            // reads them.
            mBuffer.rewind();
            mInputCopyBuffer.rewind();

            mJniConnector.analyzeFrame(mInputCopyBuffer, mBuffer, result.codes, mReqWidth, mReqHeight, false);

            // Barcode analysis reads the input buffer after native analysis; the label is "QR"
            // only when the analyzer's last format is QR_CODE.
            if (mQRcodeScannerEnabled || mBarcodeScannerEnabled) {
                mBarcodeAnalyzer.analyze(mBuffer, mReqWidth, mReqHeight);
                result.resultText = mBarcodeAnalyzer.fetchLastResult();
                result.label = mBarcodeAnalyzer.lastFormat == Barcode.QR_CODE ? "QR" : "Barcode";
            }
            result.endTime = Calendar.getInstance().getTimeInMillis();

            handleLog(result);
            drawOrSaveBitmaps(mBuffer, mInputCopyBuffer, result);
            onFrameProcessComplete(result, null);
        } else {
            Log.debug(TAG, "JniConnector is not available");
            // A null result is still reported so the base class finishes handling the frame.
            onFrameProcessComplete(null, null);
        }
    }

    /**
     * View mode 1 previews the input frame, mode 2 the processed copy, and other modes draw
     * nothing; a null canvas (surface not ready) skips drawing for that frame.
     */
    private void drawOrSaveBitmaps(ByteBuffer input, ByteBuffer inputCopy, AnalysisResult result) {
        Bitmap bmpIn = null;
        Bitmap bmpOut = null;
        try {
            Canvas canvas;
            switch (mGpuEngineViewMode) {
                case 1:
                    bmpIn = getBitmap(input, mReqWidth, mReqHeight);
                    canvas = mCroppedSurfaceView.getHolder().lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(bmpIn, 0, 0, null);
                        mCroppedSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                    }
                    break;
                case 2:
                    bmpOut = getBitmap(inputCopy, mReqWidth, mReqHeight);
                    canvas = mCroppedSurfaceView.getHolder().lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(bmpOut, 0, 0, null);
                        mCroppedSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                    }
                    break;
            }
        } catch (Exception ex) {
            Log.error(TAG, "mDrawCroppedImageOnRGBAAvailable update error", ex);
        }

        // Bitmaps already built for the preview are reused, and the processed bitmap is built only
        // when settings ask to save it.
        if (mSaveFrameCallback != null && shouldSaveFrame(result)) {
            if (bmpIn == null) {
                bmpIn = getBitmap(input, mReqWidth, mReqHeight);
            }
            if (mSettingsHelper.isSaveProcessedFrame() && bmpOut == null) {
                bmpOut = getBitmap(inputCopy, mReqWidth, mReqHeight);
            }
            saveFrame(result, bmpIn, bmpOut, "CPU");
        }
    }

    /**
     * Rewinds so the copy starts at the first pixel; ARGB_8888 takes width*height*4 bytes, e.g.
     * 640x480 needs 1,228,800, and copyPixelsFromBuffer throws when the buffer is smaller.
     */
    private Bitmap getBitmap(Buffer buffer, int width, int height) {
        buffer.rewind();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    /**
     * Maps the two flags to a detection type: both give All, one gives BarcodeOnly or QRCodeOnly,
     * and neither resets the shared analyzer.
     */
    private void updateBarcodeAnalyzer() {
        mQRcodeScannerEnabled = mSettingsHelper.isQrCodeEnabled();
        mBarcodeScannerEnabled = mSettingsHelper.isBarcodeEnabled();
        BarcodeAnalyzer.DetectionType detectionType = BarcodeAnalyzer.DetectionType.None;
        if (mBarcodeScannerEnabled && mQRcodeScannerEnabled) {
            detectionType = BarcodeAnalyzer.DetectionType.All;
        } else if (mBarcodeScannerEnabled) {
            detectionType = BarcodeAnalyzer.DetectionType.BarcodeOnly;
        } else if (mQRcodeScannerEnabled) {
            detectionType = BarcodeAnalyzer.DetectionType.QRCodeOnly;
        }
        mBarcodeAnalyzer = BarcodeAnalyzer.getInstance();
        if (detectionType != BarcodeAnalyzer.DetectionType.None) {
            BarcodeAnalyzer.getInstance().setDetectionType(detectionType);
        } else {
            BarcodeAnalyzer.getInstance().reset();
        }
    }

    /**
     * This function updates the color matrix and detection related parameters from the settings.
     */
    public void updateDetectParams() {
        if (!permissionsGranted())
            return;
        // Requires mGPUImage to be non-null.
        final int probSize = mSettingsHelper.getProbSize();
        float[] floatMatrix = SettingsHelper.getInstance().getColorMatrixContainer().getActiveColorMatrix().getFloatMatrix();
        mGPUImage.setFilter(new ColorMatrixFilter(1f, floatMatrix));

        final float[] detectParams = new float[12];
        Vector3 minDark = mSettingsHelper.getDarkThresholds();
        Vector3 maxBright = mSettingsHelper.getBrightThresholds();
        Vector3 colOptMin = mSettingsHelper.getColorOptMinRange();
        Vector3 colOptMax = mSettingsHelper.getColorOptMaxRange();
        
        // Packs the values channel by channel: x, y and z each contribute dark, bright, color-min
        // and color-max, so minDark.y lands at index 4 and colOptMax.z at 11.
        int i = -1;
        detectParams[++i] = minDark.x;
        detectParams[++i] = maxBright.x;
        detectParams[++i] = colOptMin.x;
        detectParams[++i] = colOptMax.x;
        detectParams[++i] = minDark.y;
        detectParams[++i] = maxBright.y;
        detectParams[++i] = colOptMin.y;
        detectParams[++i] = colOptMax.y;
        detectParams[++i] = minDark.z;
        detectParams[++i] = maxBright.z;
        detectParams[++i] = colOptMin.z;
        detectParams[++i] = colOptMax.z;

        mJniConnector.applyDetectParams(detectParams, probSize);
    }

    /**
     * Called after frame analysis.
     */
    private void handleLog(AnalysisResult result) {
        // The first non-empty log, when the delay is positive, sets the flag and posts its reset;
        // logs during that window do not extend it. Example: a delay of 3000 marks frames finished
        // for about three seconds.
        result.message = mJniConnector.getCoreLog();
        long delay = mSettingsHelper.getDelayExposureCompensationOnUnemptyLog();
        if (!mShouldFixateExposure
                && result.message != null && result.message.length() > 0
                && delay > 0) {
            mShouldFixateExposure = true;
            mGlobalData.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShouldFixateExposure = false;
                }
            }, delay);
        }
        result.finished = mShouldFixateExposure;
    }

    /**
     * Passing null cancels a pending request.
     */
    public void saveFrame(ResultCallback<ArrayList<File>> callback) {
        this.mSaveFrameCallback = callback;
    }

    public void saveFrame(AnalysisResult result,
                          Bitmap orig, Bitmap out, String suffix) {
        // The request is taken and cleared first, so one request saves at most one frame.
        final ResultCallback<ArrayList<File>> callback = mSaveFrameCallback;
        mSaveFrameCallback = null;
        if (callback == null) {
            return;
        }
        Date currentTime = Calendar.getInstance().getTime();
        String timeStamp = GlobalData.FILE_NAME_DATE_FORMAT.format(currentTime);
        File folder = mGlobalData.getPicturesDir();
        // Names take the form device_timestamp_suffix, with .png, _processed.png, _log.txt and
        // troubleshoot suffixes appended.
        String fileBody = Devices.getSimpleName() + "_" + timeStamp + "_" + suffix;
        final ArrayList<File> savedFiles = new ArrayList<>(3);
        File file = new File(folder, fileBody + ".png");
        BitmapUtils.saveBitmap(file, orig);
        savedFiles.add(file);
        if (mSettingsHelper.isSaveProcessedFrame()) {
            file = new File(folder, fileBody + "_processed.png");
            BitmapUtils.saveBitmap(file, out);
            savedFiles.add(file);
        }
        if (result.message != null && result.message.length() > 0) {
            try {
                file = new File(folder, fileBody + "_log.txt");
                file.deleteOnExit();
                if (FileTools.saveTextFile(file, result.message))
                    savedFiles.add(file);
            } catch (Exception e) {
                Log.error(TAG, "saveFrame error: Failed to create file " + fileBody + "_log.txt", e);
            }
        }
        // Only Troubleshoot mode adds the settings copy and the app-info dump.
        switch (mSettingsHelper.getScannerViewMode()) {
            case Troubleshoot:
                try {
                    // Commits the backup preferences before copying their file, so the copy
                    // reflects the current edits.
                    mSettingsHelper.getBackupPreferences().edit().commit();
                    file = new File(folder, fileBody + "_prf.gif");
                    file.deleteOnExit();
                    if (FileTools.copyFile(mSettingsHelper.getBackupPreferencesFile(), file))
                        savedFiles.add(file);
                } catch (Exception e) {
                    Log.error(TAG, "saveFrame error: Failed to create file " + fileBody + "_prf.gif", e);
                }
                // Each entry becomes "key with spaces:\nvalue" followed by a blank line.
                StringBuilder sb = new StringBuilder();
                for (Pair<String, String> pair : SettingsHelper.getInstance().getAppInfoList())
                    sb.append(pair.first.replaceAll("_", " ")).append(":\n").append(pair.second).append("\n\n");
                try {
                    file = new File(folder, fileBody + "_prf_log.gif");
                    file.deleteOnExit();
                    if (FileTools.saveTextFile(file, sb.toString()))
                        savedFiles.add(file);
                } catch (Exception e) {
                    Log.error(TAG, "saveFrame error: Failed to create file " + fileBody + "_prf_log.gif", e);
                }
                break;
        }
        if (folder != null) {
            // The media scanner is given every saved path so the files become visible to other
            // apps.
            String[] path = new String[savedFiles.size()];
            for (int i = 0; i < path.length; i++)
                path[i] = savedFiles.get(i).toString();
            MediaScannerConnection.scanFile(mGlobalData.getContext(),
                    path,
                    null,
                    null);
        }
        // The callback is posted to the shared handler rather than called on the frame thread.
        mGlobalData.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(savedFiles, null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves only false detections (complete result whose marker cells differ from the green
     * marker), or, with a positive threshold, complete results with enough "fail-0" entries;
     * otherwise every frame qualifies.
     */
    private boolean shouldSaveFrame(AnalysisResult result) {
        if (mSettingsHelper.isCaptureOnlyFalseDetection()) {
            if (result.isComplete()) {
                String greenLogMarker = mSettingsHelper.getGreenLogMarker();
                MarkerInfo markerInfo = MarkerInfo.create(result.codes, MarkerInfo.InputArrayType.Full4CVPs32bytes);
                return !markerInfo.getCellsString().equals(greenLogMarker);
            } else {
                return false;
            }
        } else if (mSettingsHelper.getCaptureDetectionThreshold() > 0) {
            if (result.isComplete() && result.message != null) {
                // split gives occurrences plus one when the message does not end in the marker: "a
                // fail-0 b fail-0 c" gives 3, which exceeds a threshold of 2.
                int found = result.message.split("fail-0").length;
                return found > mSettingsHelper.getCaptureDetectionThreshold();
            } else {
                return false;
            }
        }
        return true;
    }
}
