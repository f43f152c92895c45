/*
 * Runs a step-by-step camera test wizard that is inflated into the given container and moves
 * through the Mode values in declaration order with previous and next buttons. The zoom and focus
 * steps write the chosen values into SettingsHelper. The lightbox and screen steps ask the
 * TesterCallbacks for captured files, move them into the app's files directory under a
 * mode-suffixed name and store them per step in capturedFiles before advancing. The Finish step
 * offers to upload everything captured through DeviceFilesUploadTask and then opens the system
 * uninstall prompt. start() inflates the views and, on its first call, wires the controls and
 * enters ZoomTuning; setMode and all handlers rely on those views.
 */
package com.brilanex.app_sdk.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.asyncTask.DeviceFilesUploadTask;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;
import java.util.ArrayList;

public class ViewCameraDeviceTester {

    public static String TAG = "ViewCameraDeviceTester";
    private ViewGroup container;
    private SettingsHelper settings = SettingsHelper.getInstance();

    /**
     * Declaration order is the wizard sequence: prev and next move one ordinal at a time, and the
     * capturing steps index capturedFiles by their offset from LightboxAF, so reordering or
     * inserting values shifts both.
     */
    private enum Mode {
        ZoomTuning(R.string.bottom_bar_text_Zoom_Tuning),
        FocusTuning(R.string.bottom_bar_text_Focus_Tuning),
        LightboxAF(R.string.bottom_bar_text_Lightbox_AF),
        LightboxD65(R.string.bottom_bar_text_Lightbox_D65),
        Screen(R.string.bottom_bar_text_Screen),
        Finish(R.string.bottom_bar_text_Finish)
        ;

        /**
         * String resource used as the bottom text and the toast when the step is entered.
         */
        public final int bottomTextResId;

        Mode(int bottomTextResID) {
            bottomTextResId = bottomTextResID;
        }
    }

    /**
     * Current step; it stays null until the first start(), which is how start() decides whether
     * the controls still need wiring.
     */
    private Mode mode = null;
    private TesterCallbacks listener;
    private ActivityHost host;
    private Dialog finishDialog;
    private Context context;
    private CropMarkerView cropMarker;

    private View shootButtonWrapper;
    private View shootButton;
    private VerticalSeekBar zoomBar;
    private View zoomButtonsWrapper;
    private TextView zoomText;
    private TextView maxZoomText;
    private View focusBarWrapper;
    /**
     * Created eagerly so that start() can call its initTester directly, and so that its run() can
     * be posted to the shared handler for delayed retries.
     */
    private StartupRetryTask retryTask = new StartupRetryTask();
    private Spinner focusSpinner;
    private ViewGroup testerView;
    private View prevButton;
    private View nextButton;

    /**
     * One slot per capturing step, addressed as ordinal minus LightboxAF's ordinal: LightboxAF
     * 2-2=0, LightboxD65 3-2=1, Screen 4-2=2. A null slot means that step has no capture yet, and
     * only entering ZoomTuning or FocusTuning resets the slots.
     */
    ArrayList<File>[] capturedFiles = new ArrayList[Mode.values().length];

    public ViewCameraDeviceTester(ActivityHost host, ViewGroup container, TesterCallbacks listener) {
        this.container = container;
        this.host = host;
        this.listener = listener;
        context = container.getContext();
    }

    private boolean isInflated() {
        return testerView != null;
    }

    /**
     * Inflates once and adds the tester hidden; setMode makes it visible. The lookups below are
     * the only place these view fields are set, so every other method assumes this has run.
     */
    private void inflateView() {
        if (isInflated()) return;

        testerView = (ViewGroup)LayoutInflater.from(container.getContext()).inflate(R.layout.view_camera_device_tester, null);
        testerView.setVisibility(View.INVISIBLE);
        container.addView(testerView);

        prevButton = testerView.findViewById(R.id.tester_prev_btn);
        nextButton = testerView.findViewById(R.id.tester_next_btn);
        shootButtonWrapper = testerView.findViewById(R.id.tester_shoot_button_wrapper);
        zoomButtonsWrapper = testerView.findViewById(R.id.tester_zoom_buttons_wrapper);
        shootButton = testerView.findViewById(R.id.tester_shoot_btn);
        zoomBar = (VerticalSeekBar)testerView.findViewById(R.id.tester_zoom_bar);
        zoomText = (TextView)testerView.findViewById(R.id.tester_zoom_text);
        maxZoomText = (TextView)testerView.findViewById(R.id.tester_max_zoom_text);
        focusBarWrapper = testerView.findViewById(R.id.tester_focus_bar_wrapper);
        focusSpinner = (Spinner) testerView.findViewById(R.id.focus_spinner);
        cropMarker = (CropMarkerView) testerView.findViewById(R.id.tester_area_marker);
    }

    /**
     * Sizes the crop marker from the current preview; when no camera is available it returns early
     * and the marker keeps its previous area.
     */
    private void updateCropMarker() {
        CameraContainer cameraContainer = CameraContainer.getInstance();
        if (!cameraContainer.isCameraAvailable()) return;

        int previewWidth = cameraContainer.getPreviewWidth();
        int previewHeight = cameraContainer.getPreviewHeight();
        int targetW = 450;
        int targetHt = 640;
        // The halves are taken crosswise: a 1920x1080 preview gives w = 1080/2 = 540 and h =
        // 1920/2 = 960. These are passed with the fixed 450x640 target, the container size and the
        // preview size.
        int w = previewHeight / 2;
        int h = previewWidth / 2;
        cropMarker.setMarkerArea(w,h, targetW,targetHt, container.getWidth(), container.getHeight(), previewWidth, previewHeight);
    }

    private void setupButtons() {
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ZoomTuning is the first step and has no previous one, so the click is ignored.
                switch(mode) {
                    case LightboxAF:
                        // Slot 0 holds the LightboxAF capture. Going back to FocusTuning clears
                        // every capture, so the user confirms first when one exists; declining
                        // leaves the step unchanged.
                        if(capturedFiles[Mode.LightboxAF.ordinal()-Mode.LightboxAF.ordinal()] != null) {
                            DialogFactory.getInstance().createConfirmDialog(context, context.getString(R.string.device_tester_back_to_start_text), new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean confirmed, Throwable throwable) {
                                    if(confirmed) {
                                        setMode(Mode.values()[mode.ordinal()-1]);
                                    }
                                }
                            }).show();
                        } else {
                            setMode(Mode.values()[mode.ordinal()-1]);
                        }
                        break;
                    default:
                        setMode(Mode.values()[mode.ordinal()-1]);
                        break;
                    case ZoomTuning:
                        break;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Finish the next index equals the number of modes, so the click does
                // nothing.
                int nextIndex = mode.ordinal()+1;
                if(nextIndex < Mode.values().length) {
                    setMode(Mode.values()[nextIndex]);
                }
            }
        });

        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener there is no way to obtain files, so the click is ignored
                // before any UI changes.
                if(listener == null) return;

                host.getProgressDialog().show();
                // Hiding the shoot controls blocks a second capture while this one is in progress;
                // entering the next step shows them again.
                shootButtonWrapper.setVisibility(View.INVISIBLE);
                listener.requestCapturedFiles(new ResultCallback<ArrayList<File>>() {
                    @Override
                    public void onResult(final ArrayList<File> files, Throwable throwable) {
                        (new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                ArrayList<File> newFiles = new ArrayList<>(files.size());
                                for(File file : files) {
                                    // The new file in getFilesDir is named from
                                    // FileTools.stripExtension of the original name, "_", the
                                    // step's mode name and FileTools.getExtension. Files with the
                                    // same original name therefore get different names in
                                    // different steps.
                                    File newFile = new File(context.getApplicationContext().getFilesDir(), FileTools.stripExtension(file.getName()) + "_" + mode.name() + "." + FileTools.getExtension(file.getName()));
                                    // If the move fails, the original file is kept in the list, so
                                    // the upload still has an entry for this capture.
                                    if(!FileTools.moveFile(file, newFile)) {
                                        Log.error(TAG, "Error: failed to move " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                                        newFile = file;
                                    }

                                    newFiles.add(newFile);
                                }
                                // Stored under the step's offset from LightboxAF, replacing any
                                // earlier capture for this step.
                                capturedFiles[mode.ordinal() - Mode.LightboxAF.ordinal()] = newFiles;
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                shootButton.setEnabled(true);
                                host.getProgressDialog().hide();
                                // Shooting advances on its own: the click runs the next-button
                                // handler, which enters the following step, or Finish after
                                // Screen.
                                nextButton.callOnClick();
                            }
                        }).execute();
                    }
                });
            }
        });

    }
    private void setupZoomBar() {
        CameraContainer cameraContainer = CameraContainer.getInstance();
        // The value from getMaxZoom is truncated to int. The same number becomes the seek bar
        // maximum and the label.
        int maxZoom = (int) cameraContainer.getMaxZoom();

        zoomBar.setEnabled(CameraContainer.getInstance().isZoomSupported());
        maxZoomText.setText(String.valueOf(maxZoom));

        zoomBar.setMax(maxZoom);

        // With Camera2 enabled the lowest allowed zoom step is 1, otherwise 0.
        final int minProgress = settings.isCamera2Enabled() ? 1: 0;

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below the minimum are pushed back instead of applied. The setProgress
                // call fires this listener again with the minimum, which then reaches applyZoom.
                // Example: with Camera2 on, dragging the bar to 0 resets it to 1, and applyZoom(1)
                // follows.
                if(progress < minProgress)
                    zoomBar.setProgress(minProgress);
                else
                    applyZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };

        zoomBar.setOnSeekBarChangeListener(listener);
        // Starts the bar at the minimum; entering ZoomTuning applies whatever progress the bar
        // then holds.
        zoomBar.setProgress(minProgress);
    }

    private void setupFocusSpinner() {
        // Position 1 is stored and selected before any selection listener is added; passing false
        // to setSelection skips the animation.
        int defaultIndex = 1;
        applyFocusMode(defaultIndex);
        focusSpinner.setSelection(defaultIndex, false);

        // The selection listener is registered only when autofocus is supported; otherwise
        // applyFocusMode has left the spinner disabled.
        if( CameraContainer.getInstance().isAutoFocusSupported() && focusSpinner.getOnItemClickListener() == null ) {
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    applyFocusMode(adapterView.getSelectedItemPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            };
            focusSpinner.setOnItemSelectedListener(listener);
        }

    }

    /**
     * Hides every sub-control so that the next setMode decides which ones reappear. The initial
     * bottom text is sent on VISIBLE even before inflation.
     */
    public void setTesterVisibility(int visibility) {
        if(visibility == View.VISIBLE && listener != null) {
            listener.setBottomText(context.getString(R.string.bottom_bar_text_init));
        }
        if(isInflated()) {
            testerView.setVisibility(visibility);
            shootButtonWrapper.setVisibility(View.INVISIBLE);
            zoomButtonsWrapper.setVisibility(View.INVISIBLE);
            focusBarWrapper.setVisibility(View.INVISIBLE);
            cropMarker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Can be called repeatedly: inflation happens once, the first call wires the controls and
     * enters ZoomTuning, and later calls re-enter the current step to restore the controls that
     * setTesterVisibility hid.
     */
    public void start() {
        if(!isInflated()) {
            inflateView();
        }

        if(mode == null) retryTask.initTester();
        else setMode(mode);
    }

    /**
     * Initializes the tester either directly through initTester or, when posted, by polling until
     * settings carry a timestamp. The budget starts at 6 and each run spends one, so with the 5000
     * ms delay the runs at 5, 10, 15, 20 and 25 seconds can still wait again. The run at 30
     * seconds shows a message dialog and initializes anyway.
     */
    public class StartupRetryTask implements Runnable {
        public void scheduleRetry() {
            // Removing pending posts first keeps at most one run of this task queued on the
            // handler.
            GlobalData.getInstance().getHandler().removeCallbacks(this);
            GlobalData.getInstance().getHandler().postDelayed(this, delayMillis);
        }

        private int retriesLeft = 6;
        private int delayMillis = 5000;
        /**
         * Wires the buttons, zoom bar and focus spinner, sizes the crop marker and enters the
         * first step. It does not inflate, so the views must already exist.
         */
        private void initTester() {
            setupButtons();
            setupZoomBar();
            setupFocusSpinner();
            updateCropMarker();

            setMode(Mode.ZoomTuning);
        }

        @Override
        public void run() {
            // No further retries, dialogs or setup once the activity is finishing.
            if(host.getActivity().isFinishing()) return;

            --retriesLeft;
            if (retriesLeft > 0) {
                // Only a positive settings timestamp ends the waiting; setup then runs 500 ms
                // later, after the scanner view mode is switched to DeviceTester.
                if (settings.getTimestamp() > 0) {
                    GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            settings.setScannerViewMode(SettingsHelper.ScannerViewMode.DeviceTester);
                            initTester();
                        }
                    }, 500);
                } else scheduleRetry();
            } else {
                // With no retries left the user sees a message dialog, and closing it runs the
                // same setup as the success path.
                DialogFactory.getInstance().createMessageDialog(context, context.getString(R.string.device_tester_settings_download_failed_text), new ResultCallback<Void>() {
                    @Override
                    public void onResult(Void aVoid, Throwable throwable) {
                        settings.setScannerViewMode(SettingsHelper.ScannerViewMode.DeviceTester);
                        initTester();
                    }
                }).show();
            }
        }
    }

    /**
     * The spinner position is stored as the focus mode even when autofocus is unsupported;
     * onFocusAvailable is sent only when it is supported.
     */
    private void applyFocusMode(int itemPosition) {
        settings.setFocusMode(itemPosition);

        if (CameraContainer.getInstance().isAutoFocusSupported()) {
            focusSpinner.setEnabled(true);
            if(listener != null)
                listener.onFocusAvailable();
        }
        else {
            focusSpinner.setEnabled(false);
        }
    }

    /**
     * Does nothing when zoom is unsupported. The label shows the value read back from settings
     * after storing it, not the raw progress, and refreshRestartFlag follows each stored change.
     */
    private void applyZoom(int progress) {
        if(CameraContainer.getInstance().isZoomSupported()) {
            settings.setCameraZoom(progress);
            settings.refreshRestartFlag();
            zoomText.setText(String.valueOf(settings.getCameraZoom()));
        }
    }

    /**
     * Implemented by the tester's owner: onFocusAvailable after a supported focus mode is applied,
     * setBottomText on every step change, and requestCapturedFiles when the shoot button is
     * pressed, answered with the files of that shot.
     */
    public interface TesterCallbacks {
        public void onFocusAvailable();
        public void setBottomText(String text);
        public void requestCapturedFiles(ResultCallback<ArrayList<File>> callback);
    }

    /**
     * Makes the tester and crop marker visible, posts the step's text, then shows the controls for
     * that step. Each branch sets all three wrappers, so the outcome does not depend on the
     * previous step.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        if(listener != null)
            listener.setBottomText(context.getString(this.mode.bottomTextResId));
        testerView.setVisibility(View.VISIBLE);
        cropMarker.setVisibility(View.VISIBLE);

        switch(this.mode) {
            case ZoomTuning: {
                // Entering either tuning step discards all captures, so the lightbox and screen
                // steps must be shot again after going back.
                clearCapturedFiles();

                shootButtonWrapper.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                // During tuning the shoot wrapper is visible but the shoot button itself is
                // hidden, so nothing can be captured.
                shootButton.setVisibility(View.INVISIBLE);
                zoomButtonsWrapper.setVisibility(View.VISIBLE);
                focusBarWrapper.setVisibility(View.GONE);

                // Reapplies the bar's current progress so that settings and the label match the
                // bar on entry.
                applyZoom(zoomBar.getProgress());
                showToast(context.getString(this.mode.bottomTextResId));
            }
            break;

            case FocusTuning: {
                clearCapturedFiles();

                shootButtonWrapper.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                shootButton.setVisibility(View.INVISIBLE);
                zoomButtonsWrapper.setVisibility(View.GONE);
                focusBarWrapper.setVisibility(View.VISIBLE);

                showToast(context.getString(this.mode.bottomTextResId));
            }
            break;

            case Finish:
                shootButtonWrapper.setVisibility(View.INVISIBLE);
                zoomButtonsWrapper.setVisibility(View.INVISIBLE);
                focusBarWrapper.setVisibility(View.INVISIBLE);

                // The dialog is built once and reused on later visits to Finish. Its callback
                // reads capturedFiles when the user answers, so it sees the captures present at
                // that time.
                if(finishDialog == null) finishDialog = DialogFactory.getInstance().createFinishDialog(context, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean confirmed, Throwable throwable) {
                        if(confirmed) {
                            final ProgressDialog progressDialog = DialogFactory.getInstance().createProgressDialog(context, R.string.upload_progress_text);
                            progressDialog.show();
                            // Uploads the whole capturedFiles array. The result callback shows the
                            // throwable's message if there is one, otherwise lists any remaining
                            // files, otherwise reports completion.
                            DeviceFilesUploadTask uploadTask = new DeviceFilesUploadTask(capturedFiles, progressDialog, new ResultCallback<ArrayList<File>>() {
                                @Override
                                public void onResult(ArrayList<File> remainingFiles, Throwable throwable) {
                                    // A finishing activity gets no dialogs, and the progress
                                    // dialog is not dismissed in that case.
                                    if(host.getActivity().isFinishing()) return;

                                    progressDialog.dismiss();
                                    // Whichever dialog is shown, closing it returns the wizard to
                                    // the first step, which clears the captures, and then opens
                                    // the uninstall prompt for this package.
                                    ResultCallback<Void> callback = new ResultCallback<Void>() {
                                        @Override
                                        public void onResult(Void aVoid, Throwable throwable) {
                                            setMode(Mode.values()[0]);
                                            // ask the user to uninstall this app
                                            Intent intent = new Intent(Intent.ACTION_DELETE);
                                            Uri uri = Uri.parse("package:" + context.getPackageName());
                                            intent.setData(uri);
                                            host.getActivity().startActivity(intent);
                                        }
                                    };

                                    if(throwable != null) {
                                        DialogFactory.getInstance().createMessageDialog(context, throwable.getMessage(), callback).show();
                                    } else if(remainingFiles != null && remainingFiles.size() > 0) {
                                        // The message is the "not all files sent" text followed by
                                        // one remaining file per line.
                                        StringBuilder builder = new StringBuilder(256);
                                        builder.append(context.getString(R.string.device_tester_not_all_files_sent));
                                        for(File file : remainingFiles) {
                                            builder.append("\n" + file.toString());
                                        }
                                        DialogFactory.getInstance().createMessageDialog(context, builder.toString(), callback).show();
                                    } else {
                                        DialogFactory.getInstance().createInfoDialog(context, null, context.getString(R.string.upload_complete_text), callback).show();
                                    }
                                }
                            });
                            uploadTask.startUpload();
                        } else {
                            // Declining returns to Screen if it already has a capture, otherwise
                            // to FocusTuning, which clears any lightbox captures.
                            Mode returnTo = null;
                            if(capturedFiles[Mode.Screen.ordinal()-Mode.LightboxAF.ordinal()] != null) returnTo = Mode.Screen;
                            else returnTo = Mode.FocusTuning;

                            setMode(returnTo);
                        }
                    }
                });

                // The reused dialog may still be open when Finish is entered again, so it is shown
                // only if it is not already showing.
                if(!finishDialog.isShowing())
                    finishDialog.show();
                break;

            default: {
                zoomButtonsWrapper.setVisibility(View.INVISIBLE);
                focusBarWrapper.setVisibility(View.INVISIBLE);
                shootButtonWrapper.setVisibility(View.VISIBLE);
                // The next button appears only once this step has a capture, so a lightbox or
                // screen step cannot be passed without shooting.
                nextButton.setVisibility( (capturedFiles[this.mode.ordinal()-Mode.LightboxAF.ordinal()] == null) ? View.INVISIBLE : View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                shootButton.setVisibility(View.VISIBLE);

                showToast(context.getString(this.mode.bottomTextResId));
            } break;
        }

    }

    private void clearCapturedFiles() {
        for(int i = 0; i < capturedFiles.length; ++i) {
            capturedFiles[i] = null;
        }
    }

    /**
     * Null until the first start() inflates the view.
     */
    public CropMarkerView getCropMarker() {
        return cropMarker;
    }

    private void showToast(String msg) {
        // Toasts appear only while the tester is visible; setMode makes it visible before calling
        // this.
        if(testerView.getVisibility() != View.VISIBLE) return;

        host.getToast().setText(msg);
        host.getToast().show();
    }
}
