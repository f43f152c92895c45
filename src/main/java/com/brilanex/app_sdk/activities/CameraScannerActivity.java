/*
 * Runs a camera scanning screen whose subclasses supply capture, camera-settings refresh and crop
 * placement. Analysed frames reach onFrameProcessComplete, which acts on a frame only while
 * mShouldProcessFrame is set; disableFrameProcess clears that flag, and enableFrameProcess posts
 * mProcessFrameEnabler on mHandler to set it again after a delay. A complete marker result goes to
 * onScan, which either fetches web content in onWebAdScan or looks the marker up in onNativeScan
 * and then handleMarker; a barcode result goes to onBarcodeScan. Most handling paths end by
 * re-enabling frame processing after a delay. SettingsHelper values set the view mode, exposure
 * stepping, FPS and engine-log display, and the crop area.
 */
package com.brilanex.app_sdk.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.analyzer.AnalysisResult;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.MissingMediaCollector;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.WebAdRequest;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.data.plugins.InteractiveAdPlugin;
import com.brilanex.app_sdk.data.plugins.Plugin;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.loggers.LogEventsCollector;
import com.brilanex.app_sdk.model.MessageEvents;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.MotionDetector;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import com.brilanex.app_sdk.views.BlinkAnimator;
import com.brilanex.app_sdk.views.CameraControls;
import com.brilanex.app_sdk.views.CropMarkerView;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.app_sdk.views.MarkerListView;
import com.brilanex.app_sdk.views.SettingsMenu;
import com.brilanex.app_sdk.views.SettingsViewer;
import com.brilanex.app_sdk.views.ViewCameraDeviceTester;
import com.brilanex.app_sdk.views.ViewWebviewIad;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of camera functionality and business logic
 */
public abstract class CameraScannerActivity extends BaseActivity implements BrilanexScannerCallback {
    /**
     * Static, so the flag outlives the activity being recreated; initBrilanexApp reads and sets
     * it.
     */
    static Boolean isAlreadySetup = false;
    /**
     * Camera plus external storage read and write; permissionsGranted checks the whole set through
     * mGlobalData.
     */
    protected static final String[] mPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Applied in onCreate before setupFields, so the first updateScannerViewMode call sees this
     * mode.
     */
    public static final SettingsHelper.ScannerViewMode INITIAL_VIEW_MODE = SettingsHelper.ScannerViewMode.Normal;
    public static final long HIDE_MARKER_IMAGE_TIMEOUT = -1;
    /**
     * Compared case-insensitively with the page metadata contentType in onWebAdScan to choose
     * running the first action instead of loading the web ad.
     */
    public static final String IMMEDIATE_ACTION = "IMMEDIATE_ACTION";

    /**
     * Shared settings singleton; most decisions in this class read it at the moment they run
     * rather than caching it, apart from the fields copied in updateViewSettings.
     */
    protected SettingsHelper mSettingsHelper = SettingsHelper.getInstance();
    /**
     * Handler for UI work and delayed runnables (frame enabler, marker-image hide, crop reset, CMS
     * log fade); onPause removes most of them from this handler, so they must be posted here and
     * not elsewhere.
     */
    protected Handler mHandler = mGlobalData.getHandler();

    //region UI elements
    //region Exposure
    protected View mIncreaseExposureBtn, mDecreaseExposureBtn;
    /**
     * Shows the camera's current exposure compensation, rewritten at the end of each
     * updateCameraManualExposure call.
     */
    protected TextView mExposureTxt;
    /**
     * Starts a capture through the subclass takePicture; onPause and the capture result both set
     * it enabled again.
     */
    protected View mShootBtn;
    protected View mPoweredByBrilanexImage;
    /**
     * The progress bar's visibility doubles as a loading state: the web content listener and
     * onBackPressed both test it.
     */
    protected View mProgressBar, mBottomBar;
    private ImageView mMenuBtn;
    private SettingsMenu mViewMenu;
    //endregion

    protected int mProcessesFramesCounter;
    protected long mTotalProcessDuration;
    protected long mTotalAnalyzeDuration;
    protected TextView mAvgProcessTimeTextView, mAvgAnalyzeTimeTextView, mCurrFrameAnalyzeDurationTextView, mFpsTextView;
    protected View mExposureCompensationWrapper;
    protected View mFpsWrapper;

    private TextView mBottomBarText;
    private TextView mCmsUpdaterLogTextView;
    protected GLSurfaceView mSurfaceView;
    protected View mCroppedSurfaceViewWrapper;
    protected SurfaceView mCroppedSurfaceView;

    /**
     * Volatile because it is written by mProcessFrameEnabler on the handler thread and read
     * through shouldProcessFrame by the frame caller; true means the next analysis result is acted
     * on.
     */
    private volatile boolean mShouldProcessFrame = false;

    /**
     * Set true in onResume so the first processed frame applies settings and recentres the crop
     * instead of dispatching a scan.
     */
    private boolean mIsFirstFrame = true;

    /**
     * Non-null while a posted UI update is pending; later results are dropped until that runnable
     * sets it back to null, so at most one such update is queued at a time.
     */
    private AnalysisResult mProcessResult;

    /**
     * Attached to the GL surface view in setupFields; its crop and focus runnables are also run
     * from onFrameProcessComplete.
     */
    private FocusTouchListener mFocusUpdater = new FocusTouchListener();
    private CropMarkerView mCropMarkerView;

    private TextView mMotionDetectionTextView;
    private MotionDetector.Listener mMotionDetectorListener;
    private DrawerLayout mDrawerLayout;
    private ViewGroup mMarkerImage;
    /**
     * Hides the painted marker image and the multiple-marker list; onPause removes it from the
     * handler, and the guard skips view work once the activity is ending.
     */
    private final Runnable mHideMarkerImage = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            mMarkerImage.setVisibility(View.GONE);
            mViewMultipleMarkers.setContainerVisibility(View.GONE);
        }
    };
    /**
     * Shared completion callback handed to plugins and used wherever a marker cannot be shown; it
     * resumes scanning 2000 ms later unless the activity is finishing or destroyed.
     */
    private final ResultCallback<Void> onHandleMarkerComplete = new ResultCallback<Void>() {
        @Override
        public void onResult(Void result, Throwable error) {
            if (isFinishing() || isDestroyed()) return;
            enableFrameProcess(2000);
        }
    };
    //endregion

    private SettingsViewer mViewSettingsViewer;
    /**
     * Exposure cycling bounds and step, copied from settings in updateViewSettings and used only
     * by the continuous branch of updateCameraManualExposure.
     */
    private int mMaxExposure, mMinExposure, mExposureFactor;
    /**
     * Millisecond timestamps from Calendar; mLastExposureChange throttles steps to one per
     * mExposureFactorDelay.
     */
    private long mExposureFactorDelay, mLastExposureChange;
    /**
     * mLastExposureSmartHold is stamped on motion and on touch; continuous stepping waits
     * mExposureSmartDelay after it.
     */
    private long mExposureSmartDelay, mLastExposureSmartHold;
    /**
     * Value 1 or 2 makes updateCroppedSurfaceView show the cropped preview; any other value hides
     * it.
     */
    protected int mGpuEngineViewMode;

    /**
     * Pending manual exposure step: the buttons set +1 or -1, and updateCameraManualExposure
     * applies it on the next processed frame and sets it back to 0.
     */
    protected int mNewExposure = 0;

    /**
     * Created lazily on the first not-found marker and reused for later ones.
     */
    private Snackbar mMarkerNotFoundSnackbar;

    private TextView mEngineLogTextView;

    /**
     * Requested crop size in pixels from settings, used for the cropped surface layout and the
     * crop marker area.
     */
    protected int mReqWidth;
    protected int mReqHeight;
    private MarkerListView mViewMultipleMarkers;
    private CameraControls mViewBrilanexControls;
    private ViewCameraDeviceTester mViewCameraDeviceTester;
    private ViewWebviewIad mViewWebviewIad;

    //region Abstract Functions
    protected abstract void takePicture(final ResultCallback<ArrayList<File>> callback);

    /**
     * Called from the settings runnable posted by onFrameProcessComplete, right after
     * updateViewSettings has refreshed the cached fields.
     */
    public abstract void refreshCameraSettings();

    /**
     * Receives surface-view pixel coordinates, either from a touch or from the surface centre in
     * centerCropRunnable.
     */
    protected abstract void setCropCenter(final int x, final int y);
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings update is asynchronous, so the callback checks isDead before touching the
        // activity.
        mSettingsHelper.updateSettings(new ResultCallback<String>() {
            @Override
            public void onResult(String result, Throwable error) {
                if (isDead()) return;

                // show dialog denying apk compatibility
                if (mGlobalData.isVersionCheckEnabled()) {
                    // An invalid minimum version ends the activity once the dialog closes. An
                    // invalid current version only offers the update link.
                    if (!mSettingsHelper.isMinAndroidVersionValid()) {
                        DialogFactory.getInstance().showVersionExpired(getActivity(), new ResultCallback<Void>() {
                            @Override
                            public void onResult(Void r, Throwable error) {
                                finish();
                            }
                        });
                        return;
                    }

                    if (!mSettingsHelper.isCurrentAndroidVersionValid()) {
                        DialogFactory.getInstance().showNotCurrentVersion(getActivity(), null);
                    }
                }

                // restart if permissions granted and the camera failed to open
                if (permissionsGranted() && CameraContainer.getInstance().hasOpenFailed()) {
                    // Recreating reruns onCreate and onResume, so the camera is opened again now
                    // that permissions are present.
                    getActivity().recreate();
                }
            }
        });


        // Keeps the display on for as long as this window is shown during scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main_camera);

        ViewGroup customViewsContainer = (ViewGroup) findViewById(R.id.custom_views_container);
        // The scan layout is inflated with no parent and then added, so the device tester and
        // camera controls both attach to the same custom container.
        ViewGroup viewScanWrapper = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_camera_scan, null);
        customViewsContainer.addView(viewScanWrapper);
        mViewBrilanexControls = new CameraControls(customViewsContainer);

        // The device tester captures through the subclass takePicture, writes status into the
        // bottom bar and asks the camera to focus.
        mViewCameraDeviceTester = new ViewCameraDeviceTester(this, customViewsContainer, new ViewCameraDeviceTester.TesterCallbacks() {
            @Override
            public void requestCapturedFiles(ResultCallback<ArrayList<File>> callback) {
                takePicture(callback);
            }

            @Override
            public void setBottomText(String text) {
                mBottomBarText.setText(text);
                // Blinks only when the text is shown and not already animating, so repeated status
                // text does not restart the blink.
                if (mBottomBarText.getVisibility() == View.VISIBLE && mBottomBarText.getAnimation() == null) {
                    BlinkAnimator.getInstance().blink(mBottomBarText);
                }
            }

            @Override
            public void onFocusAvailable() {
                CameraContainer.getInstance().triggerFocus();
            }
        });

        // The overlay view is a single shared object held by Brilanex; it is removed from any
        // earlier parent first because Android throws on adding a view that already has a parent.
        detachOverlay();
        if (Brilanex.getInstance().overlayView != null) {
            customViewsContainer.addView(Brilanex.getInstance().overlayView);
        }

        mViewWebviewIad = (ViewWebviewIad) findViewById(R.id.webviewIad);

        mViewWebviewIad.setActivityInterface(this);
        // Swaps the progress bar for the web view once content loads, but only while the bar is
        // still visible, so content that loads after a back press (which hides both) stays hidden.
        mViewWebviewIad.setListener(new ViewWebviewIad.ContentLoadListener() {
            @Override
            public void onContentLoad(WebAdRequest request, String webpageUrl) {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                    mViewWebviewIad.setVisibility(View.VISIBLE);

                }
            }
        });

        // Resets the view mode on every creation, so a mode left by a previous instance does not
        // carry over.
        mSettingsHelper.setScannerViewMode(INITIAL_VIEW_MODE);

        // Must run after setContentView because it looks up the views by id.
        setupFields();

    }

    private void initBrilanexApp() {
        // isAlreadySetup is static, so this runs once per process and not once per activity
        // instance. It applies only in the Brilanex app.
        if (!isAlreadySetup && mGlobalData.isBrilanexApp()) {
            isAlreadySetup = true;
            isNextBeepOff = true;
            // Registers this activity as the scanner callback so onMarkerDetect receives the next
            // detection report, then requests a fixed marker code through the web path.
            Brilanex.getInstance().setBrilanexScannerCallback(CameraScannerActivity.this);
            this.performMarker("33123641525");
        }
    }

    /**
     * Runs the web content path for a given marker code without any camera detection; the request
     * carries only the marker id.
     */
    public void performMarker(String markerCode) {
        WebAdRequest request = new WebAdRequest();
        request.markerId = markerCode;
        onWebAdScan(request);
    }

    @Override
    public void onMarkerDetect(String data, String jsonExtra, String error) {
        // Unregisters itself first, so this handler reacts to one report; reports with a null
        // jsonExtra end here with nothing done.
        Brilanex.getInstance().setBrilanexScannerCallback(null);
        if (jsonExtra == null) return;
        try {
            JSONObject jObject = new JSONObject(jsonExtra);
            // Reads brilanexAppLaunch.splashNumber; a missing key throws JSONException, which is
            // caught and printed.
            int splashNumber = jObject.getJSONObject("brilanexAppLaunch").getInt("splashNumber");
            // Proceeds only for a number strictly above the stored lastSplashNumber (default 0):
            // stored 3 and incoming 3 returns, incoming 4 continues.
            if (splashNumber <= getSharedPreferences(getResources().getString(R.string.app_config_preferences), MODE_PRIVATE).getInt("lastSplashNumber", 0))
                return;
            // The number is stored before type, url and marker are read, so a payload missing one
            // of them is still recorded as seen.
            getSharedPreferences(getResources().getString(R.string.app_config_preferences), MODE_PRIVATE).edit().putInt("lastSplashNumber", splashNumber).apply();
            String type = jObject.getJSONObject("brilanexAppLaunch").getString("type");
            String url = jObject.getJSONObject("brilanexAppLaunch").getString("url");
            String marker = jObject.getJSONObject("brilanexAppLaunch").getString("marker");
            // Type url with a non-empty url opens it with a view intent; type marker with a
            // non-empty marker code runs the web path for that code; other types do nothing.
            if (type.equals("url") && url.length() > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if(type.equals("marker") && marker.length() > 0){
                isNextBeepOff = true;
                WebAdRequest request = new WebAdRequest();
                request.markerId = marker;
                onWebAdScan(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setupFields() {
        // Looks up and configures every view this class uses; called once from onCreate after the
        // layout is set.
        mViewSettingsViewer = new SettingsViewer(getRootView());
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(View.GONE);
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mPoweredByBrilanexImage = findViewById(R.id.powered_by_logo);

        // The powered-by preference defaults to true; the label is hidden inside the Brilanex app
        // or when the preference is off.
        boolean poweredByBrilanex = mSettingsHelper.getPersistentPreferences().getBoolean("showPoweredByBrilanex", true);
        findViewById(R.id.powered_by).setVisibility(mGlobalData.isBrilanexApp() || !poweredByBrilanex ? View.GONE : View.VISIBLE);

        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Request code 20 is matched in onActivityResult.
                startActivityForResult(intent, 20);
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The side drawer can be dragged open only in the Brilanex app; elsewhere it stays locked
        // closed.
        mDrawerLayout.setDrawerLockMode(mGlobalData.isBrilanexApp() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Slides the main content left by the drawer's visible width, e.g. a 300 px drawer
                // at offset 0.5 shifts the content by -150 px.
                findViewById(R.id.primary_content_view).setTranslationX(-slideOffset * drawerView.getWidth());
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Scanning pauses while the drawer is open and resumes 1000 ms after it closes.
                disableFrameProcess();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                enableFrameProcess(1000);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        mViewMenu = new SettingsMenu(getActivity());
        mViewMenu.setListener(new SettingsMenu.Listener() {
            @Override
            public void onItemClick(View view, int itemId) {
                // Troubleshoot and contact items close the drawer so their result is visible.
                if ((itemId == R.id.troubleshoot || itemId == R.id.contact)
                        && mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
            }

            @Override
            public void onTroubleshootEnabled() {
                updateScannerViewMode();
            }
        });
        mMenuBtn = (ImageView) findViewById(R.id.menu_btn);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the menu button drops troubleshoot mode back to normal before toggling
                // the drawer; the menu is refreshed just before it opens.
                if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.Troubleshoot) {
                    mSettingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);
                }
                updateScannerViewMode();

                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mViewMenu.refresh();
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        mBottomBarText = (TextView) findViewById(R.id.aim_to_marker_txt);
        mShootBtn = findViewById(R.id.shoot_btn);
        mShootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toasts only describe which capture condition applies; the capture is
                // requested either way.
                boolean captureOnlyFalseDetection = mSettingsHelper.isCaptureOnlyFalseDetection();
                boolean captureDetectionThreshold = mSettingsHelper.getCaptureDetectionThreshold() > 0;
                if (captureOnlyFalseDetection && captureDetectionThreshold) {
                    Toast.makeText(getContext(), "Waiting for false detection OR at least " + mSettingsHelper.getCaptureDetectionThreshold() + " detections", Toast.LENGTH_LONG).show();
                } else if (captureOnlyFalseDetection) {
                    Toast.makeText(getContext(), "Waiting for false detection", Toast.LENGTH_LONG).show();
                } else if (captureDetectionThreshold) {
                    Toast.makeText(getContext(), "Waiting for at least " + mSettingsHelper.getCaptureDetectionThreshold() + " detections", Toast.LENGTH_LONG).show();
                }

                // The result is handled on the UI thread; on success the files may be offered for
                // sharing with request code 70, named after the first file.
                takePicture(new ResultCallback<ArrayList<File>>() {
                    @Override
                    public void onResult(final ArrayList<File> files, final Throwable error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mShootBtn.setEnabled(true);
                                if (error == null) {
                                    if (mSettingsHelper.isShareSavedImages()) {
                                        DialogFactory.getInstance().shareFiles(getActivity(), 70, "Saved frames " + files.get(0).getName(), null, new String[]{"support@vendor.example"}, files);
                                    }
                                    Toast.makeText(getContext(), "Frame saved", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        mViewMultipleMarkers = new MarkerListView((ViewGroup) findViewById(R.id.multiple_markers_wrapper));
        mMarkerImage = (ViewGroup) findViewById(R.id.marker_wrapper);
        mIncreaseExposureBtn = findViewById(R.id.increase_exposure);
        mIncreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exposure buttons only record a direction; the change takes effect on the
                // next processed frame.
                mNewExposure = 1;
            }
        });
        mDecreaseExposureBtn = findViewById(R.id.decrease_exposure);
        mDecreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewExposure = -1;
            }
        });
        mExposureTxt = (TextView) findViewById(R.id.exposure_text);
        mFpsTextView = (TextView) findViewById(R.id.text_fps);
        mAvgProcessTimeTextView = (TextView) findViewById(R.id.avg_proc_time);
        mAvgAnalyzeTimeTextView = (TextView) findViewById(R.id.avg_analyze_time);
        mCurrFrameAnalyzeDurationTextView = (TextView) findViewById(R.id.curr_frame_process_time);
        mExposureCompensationWrapper = findViewById(R.id.expusure_compensation_buttons_wrapper);
        mFpsWrapper = findViewById(R.id.fps_wrapper);
        mEngineLogTextView = (TextView) findViewById(R.id.engine_log);
        mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        // Touches on the preview drive crop moving, touch focus and the smart exposure hold.
        mSurfaceView.setOnTouchListener(mFocusUpdater);
        mCroppedSurfaceViewWrapper = findViewById(R.id.croppedSurfaceViewWrapper);
        mCroppedSurfaceView = (SurfaceView) findViewById(R.id.croppedSurfaceView);
        // Places the cropped surface above the GL preview so both are visible at once.
        mCroppedSurfaceView.setZOrderOnTop(true);
        // Built in code and added to the custom container so it overlays the preview.
        mCropMarkerView = new CropMarkerView(getContext(), null);
        ((ViewGroup) findViewById(R.id.custom_views_container)).addView(mCropMarkerView);

        // Shows the x, y and z acceleration with three decimals plus the overall value, in red
        // when a tilt is reported; updateViewSettings registers it only in smart continuous
        // exposure mode.
        mMotionDetectorListener = new MotionDetector.Listener() {

            @Override
            public void onMotionDetected(SensorEvent event, float acceleration, boolean isTilt) {
                mMotionDetectionTextView.setText("Acceleration: [" + String.format("%.3f", event.values[0]) + "," + String.format("%.3f", event.values[1]) + "," + String.format("%.3f", event.values[2]) + "] " + String.format("%.3f", acceleration));
                mMotionDetectionTextView.setTextColor(isTilt ? Color.RED : Color.WHITE);
            }
        };

        mMotionDetectionTextView = (TextView) findViewById(R.id.motion_detection_tv);

        mCmsUpdaterLogTextView = (TextView) findViewById(R.id.CmsUpdaterLogTextView);
        // Stays hidden until a CMS data load status event arrives.
        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 20:
                // A cancelled result reopens the settings screen, so it stays up until it returns
                // another code.
                if (resultCode == RESULT_CANCELED) {
                    startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 20);
                }
                break;
            default:
                break;
        }
        // The superclass call runs after the reopen, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        hideKeyboard();
        // Hides any CMS log left from before; running the runnable directly skips the handler
        // delay.
        mCmsUpdaterLogCancelRunnable.run();
        // Registered here and unregistered in onPause; registering the same subscriber twice makes
        // EventBus throw, so the two calls must stay paired.
        EventBus.getDefault().register(this);

        // reset drawers
        mDrawerLayout.closeDrawer(Gravity.RIGHT, false);

        if (mSettingsHelper.isTouchMarkerToFocus()) {
            mBottomBarText.setText(R.string.aim_to_marker_capitals);
        } else {
            mBottomBarText.setText(R.string.aim_to_marker_capitals);
        }
        // Applies the current view mode after the text is set, so visibility follows the mode.
        updateScannerViewMode();

        if (!mGlobalData.isBrilanexApp()) {
            // Outside the Brilanex app the menu button stays hidden regardless of the mode just
            // applied.
            mMenuBtn.setVisibility(View.INVISIBLE);
        }

        // Asks DataManager for a server data check with its flag set to false.
        DataManager.getInstance().checkServerForDataUpdate(false);

        updateViewSettings();

        // updateViewSettings above may have shown the cropped view; passing 0 hides it again until
        // the first-frame runnable calls updateViewSettings once the surface has a size.
        updateCroppedSurfaceView(0);

        // Scanning stays off and the next frame is treated as first; processing is re-enabled 1000
        // ms later only when the native link checks out.
        disableFrameProcess();
        mIsFirstFrame = true;

        resetFPS();

        if (checkJniConnection()) {
            // The connector is released before processing resumes, so the first frame after resume
            // starts the connector afresh.
            JniConnector.getInstance().release();

            enableFrameProcess(1000);
        }

        super.onResume();

        // When the cache type does not cache images, both image loader caches are cleared on each
        // resume.
        if (!SettingsHelper.getInstance().getCacheType().cacheImages()) {
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
        }

        DataManager.getInstance().setServerDataUpdateEnabled(true);
        // Runs last, so the startup marker request sees a fully set up screen.
        initBrilanexApp();
    }

    /**
     * Normal shows the controls and the powered-by logo from preference; troubleshoot shows the
     * bottom text on red; device tester shows the bottom bar in purple with the tester and hides
     * the controls and menu. The bar colour is set even while the bar is hidden.
     */
    private void updateScannerViewMode() {
        boolean poweredByBrilanex = mSettingsHelper.getPersistentPreferences().getBoolean("showPoweredByBrilanex", true);

        switch (mSettingsHelper.getScannerViewMode()) {
            case Normal:
                mBottomBar.setVisibility(View.GONE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise));
                mBottomBarText.clearAnimation();
                mViewBrilanexControls.setControlsVisibility(View.VISIBLE);
                mViewCameraDeviceTester.setTesterVisibility(View.GONE);
                mMenuBtn.setVisibility(View.VISIBLE);

                mBottomBarText.setVisibility(View.GONE);
                mPoweredByBrilanexImage.setVisibility(poweredByBrilanex ? View.VISIBLE : View.GONE);
                hideKeyboard();
                break;
            case Troubleshoot:
                mBottomBar.setVisibility(View.GONE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.troubleshoot_red));
                mViewBrilanexControls.setControlsVisibility(View.VISIBLE);
                mViewCameraDeviceTester.setTesterVisibility(View.GONE);
                mMenuBtn.setVisibility(View.VISIBLE);

                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;
            case DeviceTester:
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.device_tester_purple));
                mViewBrilanexControls.setControlsVisibility(View.GONE);
                mViewCameraDeviceTester.setTesterVisibility(View.VISIBLE);
                mMenuBtn.setVisibility(View.INVISIBLE);

                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * verifyJniLink signals failure by throwing; the error dialog finishes the activity when
     * closed, and the false result keeps onResume from enabling processing.
     */
    private boolean checkJniConnection() {
        boolean jniLink = true;
        try {
            JniConnector.getInstance().verifyJniLink();
        } catch (Exception e) {
            jniLink = false;
            DialogFactory.getInstance().createCameraErrorDialog(getContext(), new ResultCallback<Void>() {
                @Override
                public void onResult(Void result, Throwable error) {
                    if (isFinishing() || isDestroyed()) return;
                    finish();
                }
            }).show();
        }
        return jniLink;
    }

    /**
     * Clears the FPS counters and their texts so the averages start over after resume.
     */
    private void resetFPS() {
        mProcessesFramesCounter = 0;
        mTotalProcessDuration = 0;
        mTotalAnalyzeDuration = 0;
        mAvgProcessTimeTextView.setText("");
        mAvgAnalyzeTimeTextView.setText("");
        mCurrFrameAnalyzeDurationTextView.setText("");
        mFpsTextView.setText("");
    }

    /**
     * Copies settings into fields and applies visibility flags; called from onResume and from the
     * settings runnable in onFrameProcessComplete.
     */
    private void updateViewSettings() {
        mReqWidth = mSettingsHelper.getReqWidth();
        mReqHeight = mSettingsHelper.getReqHeight();
        //region Exposure
        mMinExposure = mSettingsHelper.getExposureCompensationMin();
        mMaxExposure = mSettingsHelper.getExposureCompensationMax();
        mGpuEngineViewMode = mSettingsHelper.getGpuEngineViewMode();
        mExposureFactor = mSettingsHelper.getExposureCompensationFactor();
        mExposureFactorDelay = mSettingsHelper.getDelayExposureCompensationFactor();
        mExposureSmartDelay = mSettingsHelper.getDelayBeforeContinuesModeResumes();
        //endregion
        SensorOrientationChecker.getInstance().onResume();

        mViewSettingsViewer.refresh();
        mShootBtn.setVisibility(mSettingsHelper.isShowShootButton() ? View.VISIBLE : View.GONE);
        mFpsWrapper.setVisibility(mSettingsHelper.isDisplayFps() ? View.VISIBLE : View.INVISIBLE);
        mEngineLogTextView.setVisibility(mSettingsHelper.isDisplayEngineLog() ? View.VISIBLE : View.INVISIBLE);
        // Manual exposure buttons are shown only when the exposure type is manual.
        mExposureCompensationWrapper.setVisibility(mSettingsHelper.getExposureCompensationType() == R.string.manual_capital ? View.VISIBLE : View.INVISIBLE);
        mMotionDetectionTextView.setText("");

        // The motion detector runs only in smart continuous mode, and the listener is added only
        // when motion state is shown or motion skips scans.
        if (mSettingsHelper.isContinuesExposureCompensationSmartMode()) {
            MotionDetector.getInstance().start();
            if (mSettingsHelper.isShowMovementState() || mSettingsHelper.isSkipOnMotion()) {
                MotionDetector.getInstance().addListener(mMotionDetectorListener);
            }
        }

        updateCroppedSurfaceView(mGpuEngineViewMode);

        // Shows or hides the crop outline per setting and redraws it with current values.
        if (mCropMarkerView != null) {
            mCropMarkerView.setVisibility(mSettingsHelper.isDisplayCropArea() ? View.VISIBLE : View.INVISIBLE);
            mCropMarkerView.refresh();
        }
    }

    //region Cropped Surface
    private void updateCroppedSurfaceView(int viewMode) {
        try {
            switch (viewMode) {
                case 1:
                case 2:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCroppedSurfaceView.getLayoutParams();
                    double surfaceWidth = mSurfaceView.getWidth();
                    double surfaceHeight = mSurfaceView.getHeight();
                    int previewHeight = CameraContainer.getInstance().getPreviewHeight();
                    int previewWidth = CameraContainer.getInstance().getPreviewWidth();
                    double zoomWidth = (double) mReqWidth * surfaceWidth / previewWidth;
                    double zoomHeight = (double) mReqHeight * surfaceHeight / previewHeight;

                    layoutParams.width = mReqWidth;
                    layoutParams.height = mReqHeight;
                    mCroppedSurfaceView.setLayoutParams(layoutParams);

                    if (mCroppedSurfaceViewWrapper.getVisibility() != View.VISIBLE) {
                        mCroppedSurfaceViewWrapper.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    mCroppedSurfaceViewWrapper.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG, "Error updating mCroppedSurfaceViewWrapper", e);
        }
    }
    //endregion

    @Override
    protected void onPause() {
        // Stops CMS status events while paused; onResume registers again.
        EventBus.getDefault().unregister(this);
        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
        // Pending log fade, frame enabler and marker-hide callbacks are removed so none of them
        // fire while paused.
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);

        mHandler.removeCallbacks(mProcessFrameEnabler);

        disableFrameProcess();

        SensorOrientationChecker.getInstance().onPause();

        mViewSettingsViewer.refresh();
        mHandler.removeCallbacks(mHideMarkerImage);

        if (mBottomBarText != null) {
            mBottomBarText.clearAnimation();
        }

        // Stops motion sensing and drops the listener; updateViewSettings adds it back on resume
        // when settings ask.
        MotionDetector.getInstance().stop();
        MotionDetector.getInstance().removeListener(mMotionDetectorListener);

        //region Troubleshoot
        if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.Troubleshoot) {
            mSettingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);
        }
        //endregion

        super.onPause();

        mShootBtn.setEnabled(true);
    }

    //region Exposure
    protected void updateCameraManualExposure(AnalysisResult processResult) {
        int currentExposure = CameraContainer.getInstance().getExposureCompensation();
        if (mNewExposure != 0) {
            mSettingsHelper.setExposureCompensationType(R.string.manual_capital);
            int maxExposure = CameraContainer.getInstance().getMaxExposureCompensation();
            int minExposure = CameraContainer.getInstance().getMinExposureCompensation();
            int newExposure = currentExposure + mNewExposure;
            mIncreaseExposureBtn.setEnabled(newExposure < maxExposure);
            mDecreaseExposureBtn.setEnabled(newExposure > minExposure);
            if (newExposure > maxExposure) {
                newExposure = maxExposure;
            } else if (newExposure < minExposure) {
                newExposure = minExposure;
            }
            CameraContainer.getInstance().setExposureCompensation(newExposure);
            mNewExposure = 0;
        } else if (mSettingsHelper.getExposureCompensationType() == R.string.continues_capital) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            mIncreaseExposureBtn.setEnabled(true);
            mDecreaseExposureBtn.setEnabled(true);
            if (mSettingsHelper.isContinuesExposureCompensationSmartMode() && MotionDetector.getInstance().isMoving()) {
                mLastExposureSmartHold = currentTime;

                if (currentExposure != 0) {
                    CameraContainer.getInstance().setExposureCompensation(0);
                }

                switch (mSettingsHelper.getScannerViewMode()) {
                    case DeviceTester:
                        break;
                    default:
                        mBottomBarText.setText(R.string.aim_to_marker_capitals);
                        mBottomBarText.clearAnimation();
                        break;
                }

            } else if (currentTime - mLastExposureSmartHold > mExposureSmartDelay &&
                    processResult != null && !processResult.finished &&
                    currentTime - mLastExposureChange > mExposureFactorDelay) {

                mLastExposureChange = currentTime;
                // Stepping past the maximum wraps to the minimum: with min -2, max 2 and factor 1,
                // exposure 2 becomes 3, which is above 2, so it is set to -2.
                int newValue = currentExposure + mExposureFactor;
                if (newValue > mMaxExposure) {
                    newValue = mMinExposure;
                }

                CameraContainer.getInstance().setExposureCompensation(newValue);

                // Device tester mode keeps its own bottom text; other modes show the click prompt
                // and blink it.
                switch (mSettingsHelper.getScannerViewMode()) {
                    case DeviceTester:
                        break;
                    default:
                        mBottomBarText.setText(R.string.click_on_the_marker);
                        if (mBottomBarText.getVisibility() == View.VISIBLE && mBottomBarText.getAnimation() == null) {
                            BlinkAnimator.getInstance().blink(mBottomBarText);
                        }
                        break;
                }
            }
        }
        mExposureTxt.setText(String.valueOf(CameraContainer.getInstance().getExposureCompensation()));
    }
    //endregion

    //region FPS debug
    protected void updateAvgProcessTime(AnalysisResult processResult) {
        if (processResult == null || processResult.getDuration() == 0) return;
        mProcessesFramesCounter++;
        // analyzeTime is the time since the result's mark; its running total gives the second
        // average and the raw value the current-frame text.
        long analyzeTime = processResult.getTimeSinceMark();
        mTotalProcessDuration += processResult.getDuration();
        mTotalAnalyzeDuration += analyzeTime;
        mAvgProcessTimeTextView.setText(String.valueOf(mTotalProcessDuration / mProcessesFramesCounter));
        mAvgAnalyzeTimeTextView.setText(String.valueOf(mTotalAnalyzeDuration / mProcessesFramesCounter));
        mCurrFrameAnalyzeDurationTextView.setText(String.valueOf(analyzeTime));
    }
    //endregion

    //region Frame process enabler
    public synchronized void disableFrameProcess() {
        mHandler.removeCallbacks(mProcessFrameEnabler);
        mShouldProcessFrame = false;
    }

    /**
     * Cancels any earlier pending enabler, so the latest delay wins: a call with 2000 followed by
     * one with 0 enables on the next handler pass. Even a delay of 0 is posted, so the flag flips
     * only after the current handler message.
     */
    public synchronized void enableFrameProcess(long delay) {
        mHandler.removeCallbacks(mProcessFrameEnabler);
        mHandler.postDelayed(mProcessFrameEnabler, delay);
    }

    public synchronized boolean shouldProcessFrame() {
        return mShouldProcessFrame;
    }
    //endregion

    protected synchronized void onFrameProcessComplete(final AnalysisResult processResult, final Throwable error) {
        if (!shouldProcessFrame()) return;
        if (mIsFirstFrame || !mSettingsHelper.isRestartRequired()) {

            final boolean isFirstFrame = mIsFirstFrame;
            mIsFirstFrame = false;

            // Processing stops while settings are applied on the UI thread; the posted runnable
            // re-enables it with no delay when done.
            disableFrameProcess();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateViewSettings();
                    refreshCameraSettings();
                    // Ends any touch focus and puts the crop back in the surface centre after
                    // settings change.
                    mFocusUpdater.resetCropRunnable.run();
                    mFocusUpdater.centerCropRunnable.run();
                    enableFrameProcess(0);

                    // The loaded event is logged on the first frame unless a web ad is showing,
                    // and the device tester starts if that mode is active.
                    if (isFirstFrame && mViewWebviewIad.getVisibility() != View.VISIBLE) {
                        LogEventsCollector.getInstance().logScannerLoaded();
                        if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.DeviceTester) {
                            mViewCameraDeviceTester.start();
                        }
                    }
                }
            });
        } else {
            if (processResult != null && (processResult.isComplete() || processResult.hasResult())) {
                //Disable before entering the ui thread to prevent double scan
                if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.Normal) {
                    disableFrameProcess();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (processResult.isComplete()) {
                                onScan(processResult);
                            } else if (processResult.hasResult()) {
                                onBarcodeScan(processResult);
                            }
                        }
                    });
                }
            }

            // The engine message matters when the log is shown or marker image mode 2 lists
            // optional detections.
            boolean updateMessage =
                    (mSettingsHelper.isDisplayEngineLog() ||
                            (mSettingsHelper.getMarkerImageViewMode() == 2)
                    ) && processResult != null && processResult.message != null;
            // A UI update is queued only when no earlier one is pending and there is exposure, FPS
            // or message work to do.
            if (mProcessResult == null && (
                            mSettingsHelper.getExposureCompensationType() != R.string.disabled_capital ||
                            mSettingsHelper.isDisplayFps() ||
                            updateMessage
                            )
                    ) {
                mProcessResult = processResult;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSettingsHelper.getExposureCompensationType() != R.string.disabled_capital) {
                            updateCameraManualExposure(mProcessResult);
                        }
                        if (mSettingsHelper.isDisplayFps()) {
                            updateAvgProcessTime(mProcessResult);
                        }
                        if (mSettingsHelper.isDisplayEngineLog()) {
                            if (mProcessResult != null && mProcessResult.message != null && mProcessResult.message.length() > 0) {
                                String colorMarker = mSettingsHelper.getGreenLogMarkerFiltered();
                                // Colours the line holding the first occurrence of the filtered
                                // marker. For message "a\nbXc\nd" and marker "X": the last newline
                                // before index 3 is at 1, the next newline is at 5, so green spans
                                // 1 to 5.
                                int colorIndex = mProcessResult.message.indexOf(colorMarker);
                                if (colorIndex >= 0) {
                                    int lineStart = mProcessResult.message.substring(0, colorIndex).lastIndexOf("\n");
                                    // With no earlier newline the span starts at 0, the first
                                    // line.
                                    lineStart = lineStart >= 0 ? lineStart : 0;
                                    int lineEnd = mProcessResult.message.indexOf("\n", colorIndex);
                                    // the highlighted line may be the last one
                                    lineEnd = lineEnd >= 0 ? lineEnd : mProcessResult.message.length();
                                    Spannable highlighted = new SpannableString(mProcessResult.message);
                                    highlighted.setSpan(new ForegroundColorSpan(Color.GREEN), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mEngineLogTextView.setText(highlighted, TextView.BufferType.SPANNABLE);
                                } else {
                                    mEngineLogTextView.setText(mProcessResult.message);
                                }
                            } else {
                                mEngineLogTextView.setText("");
                            }
                        }
                        // In mode 2 with continuous updates, the marker list is rebuilt from each
                        // non-empty message; otherwise the list container is hidden here.
                        if (mSettingsHelper.getMarkerImageViewMode() == 2 && mSettingsHelper.isContinuouslyUpdateOptionalDetections()) {
                            if (mProcessResult != null && mProcessResult.message != null && mProcessResult.message.length() > 0) {
                                mViewMultipleMarkers.loadMarkersFromText(mProcessResult.message);
                                mViewMultipleMarkers.setContainerVisibility(View.VISIBLE);
                            }
                        } else {
                            mViewMultipleMarkers.setContainerVisibility(View.GONE);
                        }
                        // Clearing the pending result lets the next frame queue another update.
                        mProcessResult = null;
                    }

                });
            }
        }
    }

    /**
     * Beeps, reports label and text to the scanner callback and logs a code detection event; with
     * a non-default callback it resumes scanning after 2000 ms and stops there.
     */
    private void onBarcodeScan(AnalysisResult processResult) {
        beepAndVibrate();

        Log.info(TAG, "onBarcodeScan");

        // invoke callback
        Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(processResult.label, processResult.resultText, null);

        Map<String, Object> mapAttributes = new HashMap<>();
        mapAttributes.put("MarkerValue", "Code");
        JSONObject markerObject = new JSONObject();
        try {
            // A failed put leaves the parameters object empty, and the event is still logged.
            markerObject.put("CodeMarkerValue",processResult.resultText);
        } catch (JSONException e) {
            //do nothing, empty object will be added
        }
        mapAttributes.put("Parameters", markerObject);
        LogEventsCollector.getInstance().logEvent("DetectedCodeMarker",mapAttributes);

        // skip default brilanex callback; scanning resumes after 2000 ms
        if (!Brilanex.getInstance().isDefaultScannerCallback) {
            enableFrameProcess(2000);
            return;
        }

        String barcode = processResult.resultText;

        try {
            String url = barcode.trim();

            boolean isUrl = Patterns.WEB_URL.matcher(url.toLowerCase()).matches();
            if (isUrl) {
                if (!url.contains("://"))
                    url = "http://" + url;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // After a URL opens, scanning stays disabled here; onResume re-enables it when the
                // user returns.
                getActivity().startActivity(i);
            } else {
                throw new Exception(url + " is not a valid url");
            }
        } catch (Exception e) {
            //continue scanning
            if (barcode != null) {
                Toast.makeText(getContext(), "Barcode: " + barcode, Toast.LENGTH_SHORT).show();
                enableFrameProcess(2000);
            } else {
                enableFrameProcess(500);
            }

        }
    }

    /**
     * Runs on the UI thread after processing was disabled; every branch either hands off to a
     * lookup path or re-enables processing.
     */
    private void onScan(AnalysisResult processResult) {
        // check motion in case of skipOnMotion enabled
        if (mSettingsHelper.isSkipOnMotion() && MotionDetector.getInstance().isMoving()) {
            Log.info(TAG, "MotionDetection: onScan skipped due to motion");
            enableFrameProcess(0);
            return;
        }

        beepAndVibrate();

        // Builds the marker from the raw result codes; its marker string is the lookup id.
        MarkerInfo clientMarker = MarkerInfo.create(processResult.codes, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        // Mode 1 paints the marker image; mode 2 without continuous updates loads the list once
        // from the message.
        switch (mSettingsHelper.getMarkerImageViewMode()) {
            case 1:
                clientMarker.paintViews(mMarkerImage);
                mMarkerImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (!mSettingsHelper.isContinuouslyUpdateOptionalDetections()) {
                    if (processResult.message != null && processResult.message.length() > 0) {
                        mViewMultipleMarkers.loadMarkersFromText(processResult.message);
                        mViewMultipleMarkers.setContainerVisibility(View.VISIBLE);
                    }
                }
                break;
        }

        String markerId = clientMarker.getMarkerString();
        // Test mode replaces the id with the text after the first comma, e.g. "x,123" gives "123";
        // a value with no comma turns test mode off and keeps the detected id.
        if (mSettingsHelper.isTestModeOn()) {
            String testMarkerId = mSettingsHelper.getTestModeMarker();
            int commaIndex = testMarkerId.indexOf(",");
            if (commaIndex >= 0 && commaIndex < testMarkerId.length()) {
                markerId = testMarkerId.substring(commaIndex + 1);
            } else {
                //testMarkerId is invalid
                Log.warn(TAG, "Illegal getTestModeMarker:" + testMarkerId + ", disabling test mode");
                mSettingsHelper.setTestModeOn(false);
                markerId = clientMarker.getMarkerString();
            }
        }

        String applicationContext = mSettingsHelper.getApplicationContext();
        // A null, empty or "0" application context means no lookup, and scanning resumes after
        // 2000 ms.
        if (applicationContext != null && applicationContext.length() != 0 && !applicationContext.equals("0")) {
            if (SettingsHelper.getInstance().isNotNativeEnv()) {

                // The web request carries the MarkerInfo and analysis rather than markerId, so the
                // test-mode override affects only the native path.
                WebAdRequest request = new WebAdRequest();
                request.analysis = processResult;
                request.markerInfo = clientMarker;

                onWebAdScan(request);
            } else {
                onNativeScan(markerId);
            }

        } else {
            enableFrameProcess(2000);
        }
    }

    //region marker fetch from Backend(Webview)
    public void onWebAdScan(final WebAdRequest request) {

        String markerId = request.getMarkerId();

        LogEventsCollector.getInstance().logDetectedMarker(markerId, null, null);

        // The API URL template is filled with marker id, web ad token and custom label, in that
        // order.
        final String markerApiUrl = String.format(ServerUrls.getMarkerApiUrl(), markerId, mSettingsHelper.getWebAdToken(), Brilanex.getInstance().customAdLabel);

        new AsyncTask<Void, Void, Void>() {

            private final WebHelper.FetchResult fetchResult = new WebHelper.FetchResult();

            @Override
            protected Void doInBackground(Void... params) {
                // Any fetch or parse failure is logged and leaves webAdPage null, which
                // onPostExecute treats as invalid.
                try {
                    WebHelper.getInstance().fetchUrl(fetchResult, markerApiUrl);
                    request.webAdPage = WebHelper.getInstance().getGson().fromJson(fetchResult.content, WebAdPage.class);
                    request.contentJson = fetchResult.content;

                } catch (Throwable aE) {
                    Log.error(TAG, "showWebAd doInBackground error", aE);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                boolean isAdValid;
                WebAdPage webAdPage = request.webAdPage;
                // Valid needs a page and metadata, and rejects only the case where campaign,
                // content and group names are all non-null and equal to "Error" ignoring case;
                // campaign and content "Error" with group "Spring" is still valid.
                if (webAdPage != null && webAdPage.metadata != null && (webAdPage.metadata.campaignName == null
                        || !"Error".equalsIgnoreCase(webAdPage.metadata.campaignName)
                        || webAdPage.metadata.contentName == null
                        || !"Error".equalsIgnoreCase(webAdPage.metadata.contentName)
                        || webAdPage.metadata.campaignGroupName == null
                        || !"Error".equalsIgnoreCase(webAdPage.metadata.campaignGroupName))) {
                        /*
                        adPage.metadata.campaignName may contain the value "Error" in case there is no such campaign
                         or adPage.metadata.contentName may contain the value "Error" in case there is no such content
                        */
                    isAdValid = true;
                } else {
                    isAdValid = false;
                }

                if (isAdValid) {

                    LogEventsCollector.getInstance().logViewContent(request);
                    callbackMarkerContent(request);

                    // For an immediate action the first action of the first page is handled; if
                    // the handler returns false or throws, the completion callback resumes
                    // scanning after 2000 ms.
                    if (webAdPage.metadata.contentType != null && IMMEDIATE_ACTION.equalsIgnoreCase(webAdPage.metadata.contentType)) {
                        boolean actionHandled = false;
                        ActionSetActionHandler handler = new ActionSetActionHandler();
                        try {
                            if (webAdPage.pages[0].actions.length > 0) {
                                WebAdAction action = webAdPage.pages[0].actions[0];
                                actionHandled = handler.handleAction(CameraScannerActivity.this, action, request) || actionHandled;
                            }
                        } catch (Throwable e) {
                            Log.error(TAG, "Failed to handle IMMEDIATE_ACTION", e);
                        }
                        if (actionHandled == false) {
                            onHandleMarkerComplete.onResult(null, null);
                        }
                    } else {
                        //enables Progress Bar loading
                        mProgressBar.setVisibility(View.VISIBLE);
                        //pop up a new white screen to be replaced with the loaded ad when its loaded in the webView
                        mViewWebviewIad.loadAd(request);
                    }
                } else {
                    // An invalid page logs an error marker and resumes scanning after 2000 ms.
                    Log.error(TAG, "webAdPag Error or empty webAdPage.metadata");
                    LogEventsCollector.getInstance().logErrorMarker(request.getMarkerId());
                    onHandleMarkerComplete.onResult(null, null);
                }
            }
        }.execute();

    }
//endregion


    public void onNativeScan(final String markerId) {

        DataManager.getInstance().getMarker(markerId, new ResultCallback<MarkerSet>() {
            @Override
            public void onResult(final MarkerSet markerSet, Throwable error) {

                if (error != null) {

                    Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(null, null, error.getMessage());

                    DialogFactory.getInstance().createMessageDialog(getContext(), error.getMessage(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(Void result, Throwable error) {
                            enableFrameProcess(500);
                        }
                    }).show();
                } else if (markerSet != null && markerSet.AppPlugMarkers != null && markerSet.AppPlugMarkers.length != 0) {

                    // The detection is logged with the first marker's name; missing images are
                    // loaded before handleMarker runs, and handleMarker still runs if that load
                    // reports an error.
                    LogEventsCollector.getInstance().logDetectedMarker(markerId, markerSet.AppPlugMarkers[0].MarkerName, true);

                    final MissingMediaCollector missingMediaCollector = new MissingMediaCollector(markerSet);
                    if (missingMediaCollector.getMissingImageUrls().isEmpty()) {
                        handleMarker(markerSet);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        DataManager.getInstance().loadMissingImages(missingMediaCollector, new ResultCallback<Void>() {
                            @Override
                            public void onResult(Void result, Throwable error) {
                                handleMarker(markerSet);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                } else {
                    // An empty or missing marker set resumes scanning after 2000 ms; in test mode
                    // it is only logged, otherwise the error is raised, reported and logged, and
                    // outside the Brilanex app a snackbar offers a download link.
                    enableFrameProcess(2000);

                    if (mSettingsHelper.isTestModeOn()) {
                        LogEventsCollector.getInstance().logDetectedMarker(markerId, null, true);
                    } else {
                        Brilanex.getInstance().raiseError(R.string.marker_id_not_found, false);
                        Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(null, null, "Marker detected but wasn't found in Database");

                        LogEventsCollector.getInstance().logDetectedMarker(markerId, null, false);

                        if (!mGlobalData.isBrilanexApp()) {
                            if (mMarkerNotFoundSnackbar == null) {
                                mMarkerNotFoundSnackbar = Snackbar.make(getRootView(), getString(R.string.marker_not_found_snackbar), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.download_capital), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DialogFactory.getInstance().openExternalLink(getActivity(), getString(R.string.play_store_link_url));
                                            }
                                        });
                            }
                            mMarkerNotFoundSnackbar.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Reports web content to the marker content callback when one is set, as metadata with
     * campaign, content and type, plus the first action's type and params for an immediate action.
     */
    private void callbackMarkerContent(WebAdRequest request) {
        if (Brilanex.getInstance().getBrilanexMarkerContentCallback() == null) return;
        JSONObject jsonMarkerContent = new JSONObject();
        JSONObject jsonMarkerContentMetadata = new JSONObject();
        JSONObject jsonMarkerAction = new JSONObject();
        try {
            jsonMarkerContentMetadata.put("campaignName", request.webAdPage.metadata.campaignName);
            jsonMarkerContentMetadata.put("contentName", request.webAdPage.metadata.contentName);
            jsonMarkerContentMetadata.put("contentType", request.webAdPage.metadata.contentType);

            jsonMarkerContent.put("metadata", jsonMarkerContentMetadata);

            if ("IMMEDIATE_ACTION".equals(request.webAdPage.metadata.contentType)) {
                jsonMarkerAction.put("actionType", request.webAdPage.pages[0].actions[0].actionType);
                jsonMarkerAction.put("params", new JSONObject(request.webAdPage.pages[0].actions[0].params));

                jsonMarkerContent.put("action", jsonMarkerAction);
            }
        } catch (JSONException e) {
            //do nothing, empty object will be added
        }
        Brilanex.getInstance().getBrilanexMarkerContentCallback().onMarkerContent(request.getMarkerId(), jsonMarkerContent);
    }

    /**
     * Handles each plug marker in turn: interactive ads run the order-0 action set through the
     * plugin, vouchers report their code to the scanner callback, unknown plug IDs show a toast
     * and finish the activity.
     */
    protected void handleMarker(final MarkerSet markerSet) {
        boolean addToRecent = false;
        for (AppPlugMarker appPlugMarker : markerSet.AppPlugMarkers) {
            switch (Plugin.PlugType.get(appPlugMarker.PlugID)) {
                case InteractiveAd:
                    ActionSet firstActionSet = appPlugMarker.getActionSetByOrder(0);
                    if (firstActionSet != null) {
                        InteractiveAdPlugin plugin = new InteractiveAdPlugin(appPlugMarker);
                        plugin.handle(getActivity(), firstActionSet.ActionSetID, onHandleMarkerComplete);

                        // Only interactive ad action sets are added to recent scans; the list is
                        // saved once after the loop.
                        if (Enums.ActionSetType.get(firstActionSet.ActionSetType) == Enums.ActionSetType.InteractiveAd) {
                            RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(appPlugMarker));
                            addToRecent = true;
                        }
                    } else {
                        // A marker with no order-0 action set completes at once, so scanning
                        // resumes.
                        onHandleMarkerComplete.onResult(null, null);
                    }
                    break;
                case Voucher:
                    Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect("Vendor", appPlugMarker.VoucherCode, null);
                    onHandleMarkerComplete.onResult(null, null);
                    break;
                default:
                    Toast.makeText(getActivity(), "Unknown marker plug ID:" + appPlugMarker.PlugID, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
        if (addToRecent) {
            RecentScansContainer.getInstance().saveInBackground();
        }
    }

    /**
     * Posted by enableFrameProcess; setting the flag on the handler thread lets the next analysis
     * result be acted on.
     */
    private Runnable mProcessFrameEnabler = new Runnable() {
        @Override
        public synchronized void run() {
            mShouldProcessFrame = true;
        }
    };

    /**
     * On a down touch: moves the crop if enabled, focuses when the touch falls inside the crop
     * outline, then stamps the smart exposure hold and resets exposure to 0. Returns false so the
     * event is not consumed.
     */
    private class FocusTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (v == null || e == null) {
                return false;
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (mSettingsHelper.isTouchMarkerToChangeCropArea()) {
                    handleTouchCrop(v, e);
                }

                if (mCropMarkerView != null && mCropMarkerView.contains((int) e.getX(), (int) e.getY())) {
                    if (CameraContainer.getInstance().isAutoFocusSupported() && mSettingsHelper.isTouchMarkerToFocus()) {
                        // A pending reset is replaced, so the focus lasts one frame timeout from
                        // the latest touch.
                        mHandler.removeCallbacks(resetCropRunnable);
                        CameraContainer.getInstance().focusOnTouch(v, e);
                        mHandler.postDelayed(resetCropRunnable, mSettingsHelper.getFrameTimeoutMs());
                    }
                }
                mLastExposureSmartHold = Calendar.getInstance().getTimeInMillis();
                if (CameraContainer.getInstance().getExposureCompensation() != 0) {
                    CameraContainer.getInstance().setExposureCompensation(0);
                }
            }
            return false;
        }

        /**
         * Puts the crop centre in the middle of the preview, e.g. 1080 by 1920 gives 540, 960.
         */
        Runnable centerCropRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mSurfaceView != null) {
                    int x, y;
                    int surfaceWidth = mSurfaceView.getWidth();
                    int surfaceHeight = mSurfaceView.getHeight();
                    x = surfaceWidth / 2;
                    y = surfaceHeight / 2;
                    setCropCenterAndShow(x, y);
                }
            }
        };

        /**
         * Calls focusOnTouch with nulls after the frame timeout and on each settings refresh;
         * skipped once the activity is finishing.
         */
        Runnable resetCropRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                CameraContainer.getInstance().focusOnTouch(null, null);
            }
        };

        private void setCropCenterAndShow(double x, double y) {
            setCropCenter((int) x, (int) y);
            updateCropMarkers(x, y);
        }

        /**
         * Moves the crop to the touch point and schedules a return to the centre after the frame
         * timeout, replacing any earlier schedule.
         */
        private void handleTouchCrop(View v, MotionEvent e) {
            double x = e.getX();
            double y = e.getY();
            Log.info(TAG, "Setting crop center: x=" + x + "  y=" + y);
            setCropCenter((int) x, (int) y);

            updateCropMarkers(x, y);

            mHandler.removeCallbacks(centerCropRunnable);
            mHandler.postDelayed(centerCropRunnable, mSettingsHelper.getFrameTimeoutMs());
        }

        /**
         * Redraws the crop outline when display is on, otherwise hides it; the device tester
         * outline uses a fixed 450 by 640 size instead of the requested size.
         */
        private void updateCropMarkers(double x, double y) {
            if (mCropMarkerView != null) {
                if (mSettingsHelper.isDisplayCropArea()) {
                    mCropMarkerView.setCropArea(x, y, mReqWidth, mReqHeight, mSurfaceView.getWidth(), mSurfaceView.getHeight());
                } else {
                    mCropMarkerView.setVisibility(View.INVISIBLE);
                }
            }

            if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.DeviceTester && mViewCameraDeviceTester.getCropMarker() != null) {
                mViewCameraDeviceTester.getCropMarker().setCropArea(x, y, 450, 640, mSurfaceView.getWidth(), mSurfaceView.getHeight());
            }
        }
    }

    /**
     * Back first closes a showing or loading web ad, clearing its content and resuming scanning
     * after 1000 ms; then closes an open drawer; otherwise sets result 1001 and leaves. Any
     * exception falls back to leaving with the same result.
     */
    @Override
    public void onBackPressed() {
        try {

            if (mViewWebviewIad.getVisibility() == View.VISIBLE || mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
                mViewWebviewIad.setVisibility(View.GONE);
                mViewWebviewIad.loadAd(null);
                enableFrameProcess(1000);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                setResult(1001);
                super.onBackPressed();
            }
        } catch (Exception e) {
            Log.error(TAG, "onBackPressed() error", e);
            setResult(1001);
            super.onBackPressed();
        }
    }

    /**
     * Fades the CMS log out over 300 ms when it is not already hidden; posted 5000 ms after each
     * status event.
     */
    Runnable mCmsUpdaterLogCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDead()) return;
            if (mCmsUpdaterLogTextView.getVisibility() != View.INVISIBLE) {
                mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(300);
                mCmsUpdaterLogTextView.startAnimation(fadeOut);
            }
        }
    };

    /**
     * Delivered on the main thread; each event restarts the 5000 ms hide timer and fades the text
     * in only if it was not already visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadStatusChanged(MessageEvents.CmsDataLoadStatusListener event) {
        if (isDead()) return;
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);
        mHandler.postDelayed(mCmsUpdaterLogCancelRunnable, 5000);
        mCmsUpdaterLogTextView.setText(event.message);
        if (mCmsUpdaterLogTextView.getVisibility() != View.VISIBLE) {
            mCmsUpdaterLogTextView.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            mCmsUpdaterLogTextView.startAnimation(fadeIn);
        }
    }

    /**
     * Removes the shared overlay from whatever parent holds it, so onCreate can add it to this
     * layout.
     */
    private void detachOverlay() {
        if (Brilanex.getInstance().overlayView != null) {
            ViewGroup oldParent = (ViewGroup) Brilanex.getInstance().overlayView.getParent();
            if (oldParent != null) {
                oldParent.removeView(Brilanex.getInstance().overlayView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Notifies the global data before tear-down, then removes the shared overlay so this
        // destroyed layout no longer holds it; failures are only logged.
        mGlobalData.onActivityDestroyed();

        try {
            if (Brilanex.getInstance().overlayView != null) {
                ((ViewGroup) findViewById(R.id.custom_views_container)).removeView(Brilanex.getInstance().overlayView);
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed detaching overlay: " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * True when mGlobalData reports all entries of mPermissions granted; onCreate uses it to
     * decide on recreating after a failed camera open.
     */
    protected boolean permissionsGranted() {
        return mGlobalData.hasPermissions(mPermissions);
    }
}
