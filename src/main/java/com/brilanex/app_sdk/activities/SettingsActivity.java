/*
 * Hosts a preference screen for SDK and camera settings in one fragment container, and asks for
 * camera and storage permissions, closing the screen on a refusal. SettingsFragment inflates its
 * preference XML, which an intent extra can replace. It snapshots three settings when created, and
 * after every stored change it redraws summaries and enables or disables preferences from the
 * current camera API and values. Click handlers reset, export or import settings, clear data, open
 * sub-screens and switch the camera API, and several rebuild the fragment through
 * refreshSettingsFragment. When the fragment is destroyed and a snapshotted value has changed,
 * cached data, recent scans and the user profile are dropped.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.BrilanexMeUserData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.app_sdk.views.FolderView;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

public class SettingsActivity extends BaseActivity {

    /**
     * Preference screen backed by the "Brilanex_preferences" file. It listens to stored writes to
     * refresh summaries and enabled states, and it accepts every per-preference change request
     * unchanged.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
        /**
         * Used as the log tag when the constants asset cannot be read.
         */
        public String className = getClass().getName();
        /**
         * initialFolder, initialCmsType and initialAdEnv hold the values read in onCreate;
         * updatePreferenceStates and onDestroy compare the live settings against them to detect a
         * switch.
         */
        private String initialFolder;
        private SettingsHelper.CmsType initialCmsType;
        private SettingsHelper.BrilanexAdEnv initialAdEnv;
        private SettingsHelper settingsHelper = SettingsHelper.getInstance();
        /**
         * Set by the export handler to the temp-directory copy that is attached to the share
         * intent; each export replaces it.
         */
        protected File exportedFile;
        /**
         * Resource id of the preference XML actually inflated; updatePreferenceStates compares it
         * with the default private resource.
         */
        private int preferencesResId;


        public SettingsFragment() {
        }

        /**
         * Returns the host as BaseActivity so handlers can reach its progress dialog; getActivity
         * gives null while the fragment is detached.
         */
        public BaseActivity getSettingsActivity(){
            return (BaseActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Normal mode is forced first, so onSharedPreferenceChanged finishes the screen only
            // after a later change moves the mode away from Normal.
            settingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);
            settingsHelper.getExposureCompensationMin();
            settingsHelper.getExposureCompensationMax();
            // The snapshot is taken before the preferences are inflated, so it is the baseline
            // that later edits on this screen are compared with.
            initialFolder = settingsHelper.getApplicationContext();
            initialCmsType =  settingsHelper.getCmsType();
            initialAdEnv = settingsHelper.getBrilanexAdEnv();
            settingsHelper.setApplicationContext(initialFolder);
            settingsHelper.setCmsType(initialCmsType);
            settingsHelper.setBrilanexAdEnv(initialAdEnv);
            settingsHelper.setSettingsUpdateEnabled(settingsHelper.isSettingsUpdateEnabled());
           settingsHelper.setShowNotificationIcon(settingsHelper.isShowNotificationIcon());

            PreferenceManager preferenceManager = getPreferenceManager();
            // The file name and private mode must be set before addPreferencesFromResource, so
            // that the inflated preferences read and write "Brilanex_preferences".
            preferenceManager.setSharedPreferencesName("Brilanex_preferences");
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

            preferencesResId = R.xml.brilanex_private_preferences;

            // An int extra keyed by the simple class name "SettingsActivity" can swap in another
            // preference XML; without it the private preferences resource stays.
            preferencesResId = getActivity().getIntent().getIntExtra(SettingsActivity.class.getSimpleName(), preferencesResId);

            addPreferencesFromResource(preferencesResId);


            ensureDefaults();


            // Click listeners, summaries and enabled states all look up the inflated hierarchy, so
            // they run after addPreferencesFromResource.
            addClickListeners();
            settingsHelper.updatePreferenceSummaries(getPreferenceScreen());
            updatePreferenceStates();
        }

        private void ensureDefaults() {
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listeners are attached in onResume and removed in onPause, so stored writes made
            // while the screen is paused do not reach this fragment.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            setChangeListeners(getPreferenceScreen());
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            clearChangeListeners(getPreferenceScreen());
        }

        /**
         * Walks the preference tree depth first: it descends into each group, and each leaf gets
         * this fragment as its change listener. EditTextPreference leaves also receive input
         * filters from SettingsHelper.
         */
        public void setChangeListeners(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    Preference thisPref = pGrp.getPreference(i);
                    if (thisPref instanceof PreferenceGroup) {
                        setChangeListeners(thisPref);
                    } else {
                        thisPref.setOnPreferenceChangeListener(this);
                        if (thisPref instanceof EditTextPreference) {
                            settingsHelper.applyInputFilters((EditTextPreference) thisPref);
                        }
                    }
                }
            } else {
                setChangeListeners(p);
            }
        }

        /**
         * Mirror of setChangeListeners: it removes the change listener from each leaf, so the
         * paused fragment is no longer called.
         */
        public void clearChangeListeners(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    Preference thisPref = pGrp.getPreference(i);
                    if (thisPref instanceof PreferenceGroup) {
                        clearChangeListeners(thisPref);
                    } else {
                        thisPref.setOnPreferenceChangeListener(null);
                    }
                }
            } else {
                clearChangeListeners(p);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null when the changed key has no preference on this screen;
            // then only the states below are refreshed.
            Preference pref = findPreference(key);
            if (pref != null) {
                settingsHelper.updatePreferenceSummary(pref);
            }

            updatePreferenceStates();

            // onCreate set the mode to Normal, so any other mode here means a stored change moved
            // it, and the screen closes.
            if(settingsHelper.getScannerViewMode() != SettingsHelper.ScannerViewMode.Normal){
                getActivity().finish();
            }
        }


        public void updatePreferenceStates() {

            // The Camera2 toggle is enabled only on API level 21 (Lollipop) or higher.
            Preference c2Api = findPreference("c2_api_enabled");
            if(c2Api != null) c2Api.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

            // Each camera key below has a "c2_" twin, and c2Enabled picks the set that is looked
            // up. For example, zoom uses "c2_camera_zoom" with Camera2 enabled and "camera_zoom"
            // otherwise.
            boolean c2Enabled = settingsHelper.isCamera2Enabled();

            Preference exposureType = findPreference(c2Enabled ? "c2_exposure_compensation_type" : "Exposure_Compensation_Type");
            if (exposureType != null) {
                exposureType.setEnabled(CameraContainer.getInstance().isExposureCompensationSupported());
            }

            // Continuous exposure is detected from the shown summary text, which must start with
            // the continues_capital string. The eight continuous-only preferences below follow
            // this flag, so they are disabled when the type preference is absent.
            boolean isContinuousExposureType = (exposureType != null && exposureType.getSummary().toString().startsWith(getString(R.string.continues_capital)));

            Preference exposureCompensationMin = findPreference(c2Enabled ? "c2_exposure_compensation_min_compensation" : "Exposure_Compensation_Min_Compensation");
            if (exposureCompensationMin != null) {
                exposureCompensationMin.setEnabled(isContinuousExposureType);
            }

            Preference exposureCompensationMax = findPreference(c2Enabled ? "c2_exposure_compensation_max_compensation" : "Exposure_Compensation_Max_Compensation");
            if (exposureCompensationMax != null) {
                exposureCompensationMax.setEnabled(isContinuousExposureType);
            }

            Preference exposureCompensationFactor = findPreference(c2Enabled ? "c2_exposure_compensation_factor" : "Exposure_Compensation_Factor");
            if (exposureCompensationFactor != null) {
                exposureCompensationFactor.setEnabled(isContinuousExposureType);
            }

            Preference delayExposureCompensationFactor = findPreference(c2Enabled ? "c2_delay_exposure_compensation_factor" : "Delay_Exposure_Compensation_Factor");
            if (delayExposureCompensationFactor != null) {
                delayExposureCompensationFactor.setEnabled(isContinuousExposureType);
            }

            Preference delayExposureCompensationOnUnemptyLog = findPreference(c2Enabled ? "c2_delay_exposure_compensation_on_unempty_log" : "Delay_Exposure_Compensation_on_unempty_log");
            if (delayExposureCompensationOnUnemptyLog != null) {
                delayExposureCompensationOnUnemptyLog.setEnabled(isContinuousExposureType);
            }

            Preference continuesExposureCompensationSmartMode = findPreference(c2Enabled ? "c2_continues_exposure_compensation_smart_mode" : "Continues_Exposure_Compensation_smart_mode");
            if (continuesExposureCompensationSmartMode != null) {
                continuesExposureCompensationSmartMode.setEnabled(isContinuousExposureType);
            }

            Preference motionDetectionThreshold = findPreference(c2Enabled ? "c2_motion_detection_threshold" : "motion_detection_threshold");
            if (motionDetectionThreshold != null) {
                motionDetectionThreshold.setEnabled(isContinuousExposureType);
            }

            Preference showMovementState = findPreference(c2Enabled ? "c2_show_movement_state" : "show_movement_state");
            if (showMovementState != null) {
                showMovementState.setEnabled(isContinuousExposureType);
            }

            CameraContainer cc = CameraContainer.getInstance();
            String whiteBalance = (c2Enabled ? "c2_white_balance" : "white_balance");
            //noinspection ConstantConditions
            Preference whiteBalancePref = findPreference(whiteBalance);
            // White balance is enabled only when the camera reports a white-balance value, and
            // zoom only when the camera supports zoom.
            if(whiteBalancePref != null) whiteBalancePref.setEnabled(cc.getWhiteBalance() != null);

            Preference cameraZoomPref = findPreference((c2Enabled ? "c2_camera_zoom" : "camera_zoom"));
            if(cameraZoomPref != null) cameraZoomPref.setEnabled(cc.isZoomSupported());

            Preference test_mode_marker = findPreference("test_mode_marker");
            if (test_mode_marker != null) {
                // If any of the three snapshotted values differs from its value in onCreate, the
                // test-mode marker is cleared both in storage and on screen.
                if(!settingsHelper.getApplicationContext().equals(initialFolder) || settingsHelper.getCmsType() != initialCmsType || settingsHelper.getBrilanexAdEnv() != initialAdEnv) {
                    settingsHelper.setTestModeMarker("");
                    test_mode_marker.setSummary("");
                }
            }

            Preference update_optional_detections = findPreference("continuously_update_optional_detections");
            if (update_optional_detections != null) {
                // Enabled only when the marker image view mode equals 2.
                update_optional_detections.setEnabled(settingsHelper.getMarkerImageViewMode() == 2);
            }

            // While the default private preference resource is shown, each state refresh stores an
            // empty application token.
            if(preferencesResId == R.xml.brilanex_private_preferences){
                settingsHelper.setApplicationToken("");
            }

            // The c2_api_enabled toggle decides which controls screen is reachable. Checked
            // enables camera2_controls_screen and disables camera_controls_screen, unchecked does
            // the reverse, and with no toggle present checked is false.
            boolean checked = (c2Api != null && ((CheckBoxPreference)c2Api).isChecked());
            Preference pref = findPreference("camera2_controls_screen");
            if(pref != null) pref.setEnabled(checked);
            pref = findPreference("camera_controls_screen");
            if(pref != null)pref.setEnabled(!checked);

            // Explicit width and height apply only when the frame percent is zero or negative: 0
            // enables REQ_WIDTH and REQ_HEIGHT, while 25 disables them.
            boolean use_req_size = settingsHelper.getReqFramePercent() <= 0;
            pref = findPreference("REQ_WIDTH");
            if(pref != null) pref.setEnabled(use_req_size);
            pref = findPreference("REQ_HEIGHT");
            if(pref != null) pref.setEnabled(use_req_size);

            pref = findPreference("events_collector_custom_url");
            if(pref != null) {
                int runningMode = settingsHelper.getEventsCollectorRunningMode();
                // The custom URL is editable only for running modes 0 and 2; mode 1 or any other
                // value disables it.
                pref.setEnabled(runningMode == 0 || runningMode == 2);
            }

            pref = findPreference("temp_web_iad_url");
            if(pref != null) {
                // The temporary web ad URL is editable only when SettingsHelper reports a
                // non-native environment.
                pref.setEnabled(SettingsHelper.getInstance().isNotNativeEnv());
            }

        }

        private void addClickListeners(){

            // Each block below attaches its handler only when its key exists in the inflated XML,
            // so a resource that lacks a key gets no handler for it.
            Preference colorMatrixActivity = findPreference("ColorMatrix");
            if(colorMatrixActivity != null) {

                colorMatrixActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent colorMatrixIntent = new Intent(getActivity(), ColorMatrixSettingsActivity.class);
                        // Request code 40 is the only code onActivityResult handles; when this
                        // screen returns, the summaries are redrawn.
                        startActivityForResult(colorMatrixIntent, 40);
                        return true;
                    }
                });
            }

            Preference test_mode_marker = findPreference("test_mode_marker");
            if(test_mode_marker != null) {

                test_mode_marker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The picked marker is stored and all summaries are redrawn in the
                        // callback, so the screen shows the new marker as soon as the picker
                        // returns.
                        DialogFactory.getInstance().showMarkerPicker(getSettingsActivity(), new ResultCallback<String>() {
                            @Override
                            public void onResult(String result, Throwable error) {
                                settingsHelper.setTestModeMarker(result);
                                settingsHelper.updatePreferenceSummaries(getPreferenceScreen());
                            }
                        });


                        return true;
                    }
                });
            }

            Preference resetPreference = findPreference("reset");
            if (resetPreference != null) {
                resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // Reset runs in steps. First a confirm dialog appears; on yes the
                            // progress dialog is shown, and SettingsHelper resets to defaults from
                            // the global handler. The load callback then closes the dialog and
                            // rebuilds the fragment.
                            final ResultCallback<Boolean> resetCallback = new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result, Throwable error) {
                                    // A negative answer returns here, before any dialog or reset.
                                    if (!result) {
                                        return;
                                    }
                                    final BaseActivity activity = getSettingsActivity();
                                    activity.getProgressDialog().show();

                                    // resetToDefaults runs 50 ms later from the global handler,
                                    // after this callback has returned and the progress dialog has
                                    // been shown.
                                    GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ResultCallback<String> loadCallback = new ResultCallback<String>() {
                                                @Override
                                                public void onResult(String result, Throwable error) {
                                                    // The activity may have finished while the reset
                                                    // ran; then nothing here touches it, and the
                                                    // progress dialog is left as it is.
                                                    if(activity.isFinishing() || activity.isDestroyed()) return;
                                                    activity.getProgressDialog().dismiss();

                                                    // A null result means the server load failed. The
                                                    // toast says local defaults are used, and the
                                                    // fragment is still rebuilt.
                                                    if (result == null){
                                                        Toast.makeText(activity, "Failed to load settings from server, using default local values", Toast.LENGTH_LONG).show();
                                                    }

                                                    // Rebuilding re-inflates the preferences so they
                                                    // show the reset values.
                                                    if (!activity.isFinishing()) {
                                                        ((SettingsActivity) getActivity()).refreshSettingsFragment();
                                                    }
                                                }
                                            };

                                            settingsHelper.resetToDefaults(loadCallback);
                                        }
                                    }, 50);


                                }
                            };

                            DialogFactory.getInstance().createConfirmDialog(getSettingsActivity(), getString(R.string.are_you_sure_text), resetCallback).show();
                            return true;
                        }
                    }
                );
            }

            Preference exportPreference = findPreference("export_settings");
            if(exportPreference != null) {
                exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // On success the progress dialog stays open until
                            // SettingsActivity.onResume dismisses it when the share chooser
                            // returns; on any failure the catch block dismisses it.
                            getSettingsActivity().getProgressDialog().show();
                            // The export name joins device name, current millis and SDK version
                            // with "$" before the file name, e.g.
                            // "<device>$<millis>$<version>$Brilanex_preferences.xml".
                            File prefsFolder = settingsHelper.getSharedPrefsDirectory();

                            // A missing preferences folder and a missing preferences file both end
                            // in the catch block, which shows an error toast.
                            if(!prefsFolder.exists()){
                                throw new Exception("prefsFolder not found:" + prefsFolder.getAbsolutePath());
                            }

                            String sdk_version = GlobalData.getInstance().getSdkVersionName();
                            String modelName = Devices.getSimpleName() + "$" + Calendar.getInstance().getTimeInMillis() + "$" + sdk_version + "$";
                            File prefsFile = settingsHelper.getPreferencesFile();
                            // The copy sits in the global temp directory under the prefixed name;
                            // the share intent attaches this copy, not the preferences file
                            // itself.
                            exportedFile = new File(GlobalData.getInstance().getTempDir(), modelName + prefsFile.getName());

                            if (prefsFile.exists()) {
                                FileTools.copyFile(prefsFile, exportedFile);


                                Intent intent = new Intent(Intent.ACTION_SEND);

                                // NEW_TASK is set on the send intent; the chooser is started for
                                // result with code 50, which onActivityResult does not handle.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@company.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Settings for " + modelName);
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedFile));
                                intent.setType("text/plain");

                                startActivityForResult(Intent.createChooser(intent, getText(R.string.send_brilanex_with)), 50);

                            } else {
                                throw new Exception("prefsFile not found:" + prefsFile.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Error exporting settings", Toast.LENGTH_LONG).show();
                            getSettingsActivity().getProgressDialog().dismiss();
                        }
                        return true;
                    }
                });
            }



            Preference importPreference = findPreference("import_settings");
            if(importPreference != null) {
                importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {

                        // The chooser lists files ending in ".xml". Selecting one imports it,
                        // while an unreadable folder only shows a toast and imports nothing.
                        FolderView.FolderItemListener fileListener = new FolderView.FolderItemListener() {
                            @Override
                            public void onFileSelected(File selectedFile) {

                                BaseActivity activity = getSettingsActivity();
                                activity.getProgressDialog().show();

                                // copy into the shared prefs folder so it can be opened as SharedPreferences
                                String tmpName = "tmp" + Calendar.getInstance().getTimeInMillis() + "_" + selectedFile.getName().replace(".xml", "");
                                // For a selected "my.xml" at time 1000 the name is "tmp1000_my",
                                // the copy is "tmp1000_my.xml", and getSharedPreferences reads it
                                // back under the name "tmp1000_my".
                                File tmpFile = new File(settingsHelper.getSharedPrefsDirectory(), tmpName + ".xml");
                                boolean copied = FileTools.copyFile(selectedFile, tmpFile);
                                if (copied) {
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(tmpName, Context.MODE_PRIVATE);
                                    Map<String, ?> all = sharedPreferences.getAll();
                                    // Every imported value goes into "Brilanex_preferences". A failed
                                    // copy writes nothing but still closes the screen.
                                    settingsHelper.savePreferences(all, "Brilanex_preferences");
                                }

                                // Import replaces the RESULT_OK set in SettingsActivity.onCreate
                                // with RESULT_CANCELED, then closes the settings screen.
                                activity.setResult(Activity.RESULT_CANCELED);
                                activity.finish();
                            }

                            @Override
                            public void onUnreadableDir(File dir) {
                                String msg = "[" + dir.getName() + "] folder can't be read!";
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        };

                        DialogFactory.getInstance().createFileChooser(getActivity(), ".xml", fileListener).show();
                        return true;
                    }
                });
            }


            Preference forgetBrilanexMeMarkerPreference = findPreference("forget_brilanex_me_marker");
            if(forgetBrilanexMeMarkerPreference != null) {
                forgetBrilanexMeMarkerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The cast picks the setUserProfileData overload that takes
                        // BrilanexMeUserData.
                        settingsHelper.setUserProfileData((BrilanexMeUserData) null);
                        DialogFactory.getInstance().createInfoDialog(getActivity(), "", "Acme.Me marker forgotten.", null).show();
                        return true;
                    }
                });
            }

            Preference forgetRecentScansPreference = findPreference("forget_recent_scans");
            if(forgetRecentScansPreference != null) {
                forgetRecentScansPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Empties the shared recent-scans container and confirms this with an info
                        // dialog.
                        RecentScansContainer.getInstance().clear();
                        DialogFactory.getInstance().createInfoDialog(getActivity(), "", "Recent Scans forgotten.", null).show();
                        return true;
                    }
                });
            }

            Preference whatIsThisPref = findPreference("settings_update_info");
            if(whatIsThisPref != null) {
                whatIsThisPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        DialogFactory.getInstance().createSettingsInfoDialog(getActivity())
                                .show();
                        return true;
                    }
                });
            }

            Preference deviceInfoPref = findPreference("device_info");
            if(deviceInfoPref != null) {
                deviceInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        DialogFactory.getInstance().createDeviceInfoDialog(getActivity())
                                .show();
                        return true;
                    }
                });
            }

            Preference constantsPref = findPreference("engine_constants");
            if(constantsPref != null) {
                constantsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        String title = "BrilanexConstants.h";
                        try {
                            // The asset named by title is shown as the dialog text; if reading it
                            // fails, the error is logged under className and no dialog appears.
                            String constants = FileTools.readFromAssets(getActivity(), title);
                            DialogFactory.getInstance().createInfoDialog(getActivity(), title, constants, null)
                                    .show();
                        }catch (Exception e){
                            Log.error(className, "Error opening constant file " + title, e);
                        }
                        return true;
                    }
                });
            }

            Preference scanFilePref = findPreference("scan_image_file");
            if(scanFilePref != null) {
                scanFilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent fileActivity = new Intent(getActivity(), FileScanActivity.class);
                        // Request code 80 is not handled in onActivityResult.
                        startActivityForResult(fileActivity, 80);
                        return true;
                    }
                });
            }

            CheckBoxPreference showNotificationIcon = (CheckBoxPreference) findPreference("show_notification_icon");
            if(showNotificationIcon != null) {
                // The notification-icon toggle is editable only in the main app.
                showNotificationIcon.setEnabled(GlobalData.getInstance().isMainBrilanexApp());
            }

            CheckBoxPreference c2Api = (CheckBoxPreference) findPreference("c2_api_enabled");
            if(c2Api != null) {

                // A CheckBoxPreference flips its value before its click listener runs, so
                // isChecked is the new state. The camera API is set to match, and the fragment is
                // rebuilt so that its keys and states switch to that API's set.
                c2Api.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if(((CheckBoxPreference)preference).isChecked()){
                            CameraContainer.setApiType(CameraContainer.ApiType.Camera2);
                        } else {
                            CameraContainer.setApiType(CameraContainer.ApiType.Camera1);
                        }
                        ((SettingsActivity)getActivity()).refreshSettingsFragment();
                        return true;

                    }

                });
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        @Override
        public void onDestroy() {
            // Compares the live values with the snapshot from onCreate. Any change drops data tied
            // to the old setup: DataManager is cleared and then initialised again, recent scans
            // are cleared and the user profile is forgotten. refreshSettingsFragment also reaches
            // this, because removing the fragment destroys it; the new fragment then takes a fresh
            // snapshot.
            if(!settingsHelper.getApplicationContext().equals(initialFolder) || settingsHelper.getCmsType() != initialCmsType || settingsHelper.getBrilanexAdEnv() != initialAdEnv) {
                DataManager.getInstance().clear();
                DataManager.getInstance().init();
                RecentScansContainer.getInstance().clear();
                settingsHelper.setUserProfileData((BrilanexMeUserData) null);
            }
            super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Only request code 40, from the color matrix screen, is handled; codes 50 and 80 fall
            // through.
            switch (requestCode) {
                case 40:
                    settingsHelper.updatePreferenceSummaries(getPreferenceScreen());
                    break;

            }
        }
    }


    /**
     * Id of the fragment container, which refreshSettingsFragment reuses when it adds the
     * replacement fragment.
     */
    private int layoutId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        // A fixed container id, so a fragment restored on recreation finds its container.
        layoutId = R.id.fragment_container;

        layout.setId(layoutId);

        // RESULT_OK is the default result, and the import handler replaces it with
        // RESULT_CANCELED.
        setResult(RESULT_OK);

        // After recreation the fragment manager restores the fragment under its tag, so adding one
        // here as well would stack two copies.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(layoutId, new SettingsFragment(), SettingsFragment.class.getName()).commit();
        }

        // A false result finishes the screen unless the activity is already dead; a true result
        // keeps it open.
        requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result, Throwable error) {
                if(isDead() || result) return;
                finish();
            }
        });

    }

    /**
     * Removes the tagged fragment and adds a new one in one transaction, so the new fragment
     * re-inflates its XML and takes its snapshot and states from the current settings.
     */
    private void refreshSettingsFragment(){

        SettingsFragment f = (SettingsFragment) getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        getFragmentManager().beginTransaction().
                remove(f)
                .add(layoutId, new SettingsFragment(), SettingsFragment.class.getName())
                .commit();
    }

    @Override
    protected void onResume() {
        // SensorOrientationChecker is resumed and paused together with this screen.
        SensorOrientationChecker.getInstance().onResume();
        // Dismissing here closes the progress dialog that export leaves open once the share
        // chooser returns.
        getProgressDialog().dismiss();
        super.onResume();
    }

    @Override
    protected void onPause() {
        SensorOrientationChecker.getInstance().onPause();
        super.onPause();
    }
}
