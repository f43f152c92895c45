/*
 * Keeps the SDK's runtime settings in one lazily created singleton. Most values live in the
 * "Brilanex_preferences" shared-preferences file, values that must survive a wipe live in
 * "Persistent_preferences", and bookkeeping about downloaded settings lives in "SavedPrefsInfo".
 * getInstance builds the object and runs initialize. initialize clears the main and bookkeeping
 * files when the stored version code is behind, reloads color matrices and application settings,
 * restores XML defaults, picks the camera API and caches several values in fields through
 * applyLoadedSettings. Getters parse stored strings and usually write the default back when
 * parsing fails, and many keys switch to a "c2_" variant when Camera2 is enabled.
 * updatePreferenceSummary refreshes a settings screen, mirrors chosen values into the persistent
 * file and then re-runs applyLoadedSettings.
 */
package com.brilanex.app_sdk.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import com.brilanex.analyzer.camera.Camera2Container;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.asyncTask.SettingsUpdaterAsyncTask;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import metrics.collection.infra.EventsCollector;

/**
 * Every setting is read on demand from SharedPreferences except the few cached fields that
 * applyLoadedSettings refills. Callers must go through getInstance so that initialize has run
 * before any getter uses colorMatrixContainer or appSettings.
 */
public class SettingsHelper {

    /**
     * Each constant carries a text identical to its own name, and getValue returns that text.
     */
    public enum ContentDistribution {
        DIRECT("DIRECT"),
        CDN("CDN");

        private String contentDistribution;

        ContentDistribution(String s) {
            this.contentDistribution = s;
        }

        public String getValue() {
            return contentDistribution;
        }
    }

    /**
     * The mode is kept in Persistent_preferences under "view_mode". Entering DeviceTester or
     * Troubleshoot backs up the main preferences and leaving either mode restores them, and
     * DeviceTester also turns settings updates off in isSettingsUpdateEnabled.
     */
    public enum ScannerViewMode {
        Normal,
        Troubleshoot,
        DeviceTester,
    }

    /**
     * Order matters: the type is stored as its ordinal string under "cms_type", and both checks
     * below compare ordinals, so reordering or inserting constants changes what stored values
     * mean.
     */
    public enum CmsType {
        OldServer, S3AllMarkers, S3OnLine;

        /**
         * OldServer (0) and S3AllMarkers (1) count as offline, while S3OnLine (2) does not.
         */
        public boolean isOffline() {
            return ordinal() <= S3AllMarkers.ordinal();
        }

        /**
         * S3AllMarkers (1) and S3OnLine (2) qualify, so S3AllMarkers is the one type that is both
         * offline and S3.
         */
        public boolean isS3() {
            return ordinal() >= S3AllMarkers.ordinal();
        }
    }

    /**
     * Stored by ordinal under "webad_env", so the constant order is part of the stored format: the
     * default PROD is saved as "1". The label from getName can differ from the constant name, as
     * with PROD and "PRODUCTION".
     */
    public enum BrilanexAdEnv {
        QA("QA"),
        PROD("PRODUCTION"),
        NATIVE("NATIVE"),
        DEV("DEV");

        BrilanexAdEnv(String env) {
            this.name = env;
        }

        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Cache levels are cumulative by ordinal: Off caches nothing, AudioVideo caches audio and
     * video, and AllMedia adds images on top of that.
     */
    public enum CacheType {
        Off, AudioVideo, AllMedia;

        /**
         * Only AllMedia, the highest ordinal, passes this check.
         */
        public boolean cacheImages() {
            return ordinal() >= CacheType.AllMedia.ordinal();
        }

        /**
         * AudioVideo and AllMedia pass this check, and Off does not.
         */
        public boolean cacheAudioVideo() {
            return ordinal() >= CacheType.AudioVideo.ordinal();
        }
    }

    /**
     * Returns a fixed level and reads no preference, so both cacheImages and cacheAudioVideo are
     * true for every caller.
     */
    public CacheType getCacheType() {
        return CacheType.AllMedia;
    }

    /**
     * Holds the runtime class name and is used as the tag for every log call in this class.
     */
    private final String logTag = getClass().getName();
    /**
     * The single instance holds the Application, whose lifetime matches the process, so the static
     * reference does not outlive its context; the annotation quiets the lint warning about it.
     */
    @SuppressLint("StaticFieldLeak")
    private static SettingsHelper instance;

    /**
     * The instance is assigned before initialize runs, so calls inside initialize that touch the
     * static instance or call getInstance reach this same object and do not build a second one.
     */
    public static SettingsHelper getInstance() {
        if (instance == null) {
            instance = new SettingsHelper();
            instance.initialize();
        }
        return instance;
    }

    private Application application;
    /**
     * GlobalData must already hold a context, and it must be an Application or the cast throws.
     * The token map is filled here, before initialize, so setApplicationToken can fall back to it
     * from the start.
     */
    private SettingsHelper() {
        application = (Application) GlobalData.getInstance().getContext();
        initDefaultTokens();
    }

    /**
     * Set by refreshRestartFlag and cleared at the end of applyLoadedSettings.
     */
    private boolean restartRequired = false;
    /**
     * Maps an application context id to a default token, and also holds the in-memory "WebAd"
     * entry written by setWebAdToken.
     */
    private HashMap<String, String> defaultTokens;
    private ColorMatrixContainer colorMatrixContainer;
    private ApplicationSettings appSettings;
    /**
     * Consulted first by getIntPref, getBooleanPref and getStringPref, which cast each value to
     * String. A value of another type raises an exception inside their try blocks, so the default
     * is returned and written back to the main file.
     */
    private HashMap<String, ?> overrideValues = new HashMap<>();

    /**
     * The order of steps matters. The stale wipe must come before loading so the loads see the
     * cleared state; the XML defaults then refill the missing keys; the camera API choice reads
     * "c2_api_enabled", which those defaults may have just supplied; and the cached fields are
     * refreshed last.
     */
    public void initialize() {
        // Settings are never wiped in DeviceTester mode, because isSettingsUpdateEnabled is false
        // there, so a tester keeps their current values across version changes.
        if (instance.isSettingsUpdateEnabled()) {
            clearStaleSettings();
        }
        colorMatrixContainer = new ColorMatrixContainer();
        colorMatrixContainer.load();

        appSettings = new ApplicationSettings();
        appSettings.load();

        // With readAgain set to true, the defaults from the XML resource are applied again to the
        // named file each time. Keys that already hold a value keep it, so after a wipe this
        // restores every default and otherwise only fills in new keys.
        PreferenceManager.setDefaultValues(application, "Brilanex_preferences", Context.MODE_PRIVATE, R.xml.brilanex_private_preferences, true);
        updateCameraApi();
        applyLoadedSettings();
    }

    /**
     * Camera2 is chosen only when the stored flag is on and the device runs API 21 or later, as
     * checked in isCamera2Enabled.
     */
    private void updateCameraApi() {
        CameraContainer.setApiType(isCamera2Enabled() ? CameraContainer.ApiType.Camera2: CameraContainer.ApiType.Camera1);
    }

    /**
     * These entries are keyed by application context id and are read by setApplicationToken when
     * it is given an empty or null token.
     */
    private void initDefaultTokens() {
        defaultTokens = new HashMap<>();

        defaultTokens.put("3", "APP_TOKEN_PLACEHOLDER_1");
        defaultTokens.put("56c1f08b11bd1a18658b4687", "APP_TOKEN_PLACEHOLDER_1");
        defaultTokens.put("1018", "APP_TOKEN_PLACEHOLDER_2");
        defaultTokens.put("1015", "APP_TOKEN_PLACEHOLDER_3");
        defaultTokens.put("55f46fa825f149c34c8b4568", "APP_TOKEN_PLACEHOLDER_1");
    }

    /**
     * Wipes the main file and SavedPrefsInfo, and replaces the saved color matrices with an empty
     * container, when the stored version code is older than the SDK's or the SDK reports 0. For
     * example, stored 0 and SDK 120 wipes everything and stores 120, and the next start sees 120 <
     * 120 as false and keeps the settings. Persistent_preferences is left untouched.
     */
    private boolean clearStaleSettings() {
        boolean settingsCleared = false;
        int currentVersionCode = GlobalData.getInstance().getSdkVersionCode();
        // The stored code is a long and is narrowed to int before the comparison.
        if ((int) getVersionCode() < currentVersionCode || currentVersionCode == 0) {
            getPreferences().edit().clear().apply();
            application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().clear().apply();
            ColorMatrixContainer emptyColorMatrixContainer = new ColorMatrixContainer();
            emptyColorMatrixContainer.save();
            settingsCleared = true;
            // Must come after SavedPrefsInfo is cleared, since that clear would otherwise erase
            // the new version code as well.
            setVersionCode(currentVersionCode);
        }
        return settingsCleared;
    }

    /**
     * Picks the mode and then runs the async updater. Disabled updates use Offline. Enabled
     * updates with no default-settings timestamp (0, as after a wipe) use OfflineThenOnline.
     * Anything else uses Online.
     */
    public void updateSettings(final ResultCallback<String> callback) {
        SettingsUpdaterAsyncTask.Mode updateMode = SettingsUpdaterAsyncTask.Mode.Online;
        if (!isSettingsUpdateEnabled()) {
            updateMode = SettingsUpdaterAsyncTask.Mode.Offline;
        } else if (getDefaultSettingsTimestamp() == 0){
            updateMode = SettingsUpdaterAsyncTask.Mode.OfflineThenOnline;
        }

        new SettingsUpdaterAsyncTask(updateMode, new ResultCallback<String>() {
            @Override
            public void onResult(String result, Throwable throwable) {
                // A null result means nothing new was loaded, so the cached matrices and fields
                // are refreshed only on success. The caller's callback is forwarded in every case,
                // with the throwable passed on.
                if (result != null) {
                    colorMatrixContainer.load();
                    applyLoadedSettings();
                }
                if (callback != null) {
                    callback.onResult(result, throwable);
                }
            }
        }).start();
    }

    /**
     * Writes each entry into the named file through one editor and one apply call. Only String,
     * Boolean, Integer, Long and Float values are written. Any other value, including null or a
     * string set returned by getAll, is logged and skipped. Keys already in the target but absent
     * from the map are kept.
     */
    public void savePreferences(Map<String, ?> prefsMap, String sharedPreferencesFileName) {
        SharedPreferences.Editor editor = application.getSharedPreferences(sharedPreferencesFileName, Context.MODE_PRIVATE).edit();
        for (String key : prefsMap.keySet()) {
            Object value = prefsMap.get(key);
            if (value instanceof String) {
                editor.putString(key, value.toString());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                Log.error(logTag, "Error parsing prefsMap value type " + value);
            }
        }
        editor.apply();
    }

    /**
     * Resolves to the shared_prefs folder beside the app's files directory, which is where the
     * platform keeps the XML behind getPreferences.
     */
    public File getPreferencesFile() {
        return new File(getSharedPrefsDirectory(), "Brilanex_preferences.xml");
    }

    public File getBackupPreferencesFile() {
        return new File(getSharedPrefsDirectory(), "Brilanex_preferences_backup.xml");
    }

    public SharedPreferences getBackupPreferences() {
        return application.getSharedPreferences("Brilanex_preferences_backup", Context.MODE_PRIVATE);
    }

    public File getSharedPrefsDirectory() {
        File file = new File(application.getFilesDir(), "../shared_prefs");
        // Creates the folder if it is absent. The result of mkdirs is not checked, and the File is
        // returned either way.
        file.mkdirs();
        return file;
    }

    /**
     * Setting the version code to 0 makes the next check see a stored code lower than the SDK's,
     * so the wipe runs for any non-negative SDK code. initialize then finds the version current
     * and does not wipe again. Because the wipe cleared the default-settings timestamp,
     * updateSettings picks OfflineThenOnline when updates are enabled.
     */
    public void resetToDefaults(final ResultCallback<String> callback) {
        setVersionCode(0);
        clearStaleSettings();
        initialize();
        updateSettings(callback);
    }

    public SharedPreferences getPreferences() {
        return application.getSharedPreferences("Brilanex_preferences", Context.MODE_PRIVATE);
    }

    /**
     * An override wins over the stored string. When either one fails to parse, the unchanged
     * default is returned and written back to the main file as a string, even when the bad text
     * came from the override. For example, a stored "abc" for Prob_Size yields 4, and "4" is
     * saved.
     */
    private int getIntPref(String keyPref, int defaultValue) {
        int value = defaultValue;
        try {
            String overrideValue = (String) overrideValues.get(keyPref);
            if (overrideValue != null) {
                value = Integer.parseInt(overrideValue);
            } else {
                value = Integer.parseInt(getPreferences().getString(keyPref, String.valueOf(value)));
            }
        } catch (Exception ex) {
            getPreferences().edit().putString(keyPref, String.valueOf(value)).apply();
        }
        return value;
    }

    /**
     * An override is parsed with parseBoolean: any text other than a case-insensitive "true"
     * gives false. Stored values are CheckBox booleans.
     */
    private boolean getBooleanPref(String keyPref, boolean defaultValue) {
        // If the key holds a non-boolean (for example a string from an older layout), getBoolean
        // throws, and the default then replaces it as a real boolean.
        boolean value = defaultValue;
        try {
            String overrideValue = (String) overrideValues.get(keyPref);
            if (overrideValue != null) {
                value = Boolean.parseBoolean(overrideValue);
            } else {
                value = getPreferences().getBoolean(keyPref, value);
            }
        } catch (Exception ex) {
            getPreferences().edit().putBoolean(keyPref, value).apply();
        }
        return value;
    }

    /**
     * Any failure, such as a boolean stored under the key, makes the default replace the stored
     * value as a string.
     */
    private String getStringPref(String keyPref, String defaultValue) {
        String value = defaultValue;
        try {
            String overrideValue = (String) overrideValues.get(keyPref);
            if (overrideValue != null) {
                value = overrideValue;
            } else {
                value = getPreferences().getString(keyPref, value);
            }
        } catch (Exception ex) {
            getPreferences().edit().putString(keyPref, value).apply();
        }
        return value;
    }

    //Timestamp
    public void setTimestamp(long timestamp) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("TIMESTAMP", timestamp).apply();
    }

    public long getTimestamp() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getLong("TIMESTAMP", 0);
    }

    /**
     * A timestamp of 0 or less, which is what an unset key gives, is shown as "Never". Otherwise
     * it is formatted with GlobalData's shared date format for the info list.
     */
    public Pair<String, String> getTimestampInfo() {
        long timestamp = SettingsHelper.getInstance().getTimestamp();
        String time = "Never";
        if (timestamp > 0) {
            Date date = new Date(timestamp);
            time = GlobalData.DATE_TIME_FORMAT.format(date);
        }
        return new Pair<String, String>("Timestamp", time);
    }

    public void setDefaultSettingsTimestamp(long timestamp) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("TIMESTAMP_DEFAULT_SETTINGS", timestamp).apply();
    }

    /**
     * A result of 0 means no default settings have been recorded yet, and updateSettings treats
     * that as the signal to run OfflineThenOnline.
     */
    public long getDefaultSettingsTimestamp() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getLong("TIMESTAMP_DEFAULT_SETTINGS", 0);
    }

    public Pair<String, String> getDefaultTimestampInfo() {
        long timestamp = SettingsHelper.getInstance().getDefaultSettingsTimestamp();
        String time = "Never";
        if (timestamp > 0) {
            Date date = new Date(timestamp);
            time = GlobalData.DATE_TIME_FORMAT.format(date);
        }
        return new Pair<String, String>("Default Timestamp", time);
    }

    //File name
    public void setFileName(String fileName) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putString("FILE_NAME", fileName).apply();
    }

    /**
     * Returns "None" when no file name has been recorded, and that text is shown as-is in the info
     * list.
     */
    public String getFileName() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getString("FILE_NAME", "None");
    }

    public Pair<String, String> getFileNameInfo() {
        return new Pair<String, String>("Downloaded_file_name", getFileName());
    }

    public void setDefaultFileName(String fileName) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putString("FILE_NAME_DEFAULT_SETTINGS", fileName).apply();
    }

    public String getDefaultFileName() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getString("FILE_NAME_DEFAULT_SETTINGS", "None");
    }

    public Pair<String, String> getDefaultFileNameInfo() {
        return new Pair<String, String>("Downloaded_default_file_name", getDefaultFileName());
    }

    //Score
    public void setScore(int score) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putInt("SCORE", score).apply();
    }

    public int getScore() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getInt("SCORE", 0);
    }

    /**
     * Integer.MAX_VALUE is treated as a sentinel and shown as "Perfect match". Any other score,
     * such as 37, is shown as its digits, and an unset score shows as "0".
     */
    public Pair<String, String> getScoreInfo() {
        int score = getScore();
        String scoreStr = score == Integer.MAX_VALUE ? "Perfect match" : String.valueOf(score);
        return new Pair<String, String>("Device_name_compare_score", scoreStr);
    }

    //Download time
    public void setDownloadTime(long timestamp) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("DOWNLOAD_TIME", timestamp).apply();
    }

    public long getDownloadTime() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getLong("DOWNLOAD_TIME", 0);
    }

    public Pair<String, String> getDownloadTimeInfo() {
        long timestamp = getDownloadTime();
        String time = "Never";
        if (timestamp > 0) {
            Date date = new Date(timestamp);
            time = GlobalData.DATE_TIME_FORMAT.format(date);
        }
        return new Pair<String, String>("Download_time", time);
    }

    //Version code
    public void setVersionCode(long versionCode) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("VERSION_CODE", versionCode).apply();
    }

    /**
     * Returns 0 when the key is absent, which clearStaleSettings treats as older than any positive
     * SDK version code.
     */
    public long getVersionCode() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getLong("VERSION_CODE", 0);
    }

    public Pair<String, String> getVersionCodeInfo() {
        return new Pair<String, String>("Application_version_code", String.valueOf(getVersionCode()));
    }

    //Device name
    public void setDeviceName(String deviceName) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putString("DEVICE_NAME", deviceName).apply();
    }

    public String getDeviceName() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getString("DEVICE_NAME", "None");
    }

    public Pair<String, String> getDeviceNameInfo() {
        return new Pair<String, String>("Saved_device_name", getDeviceName());
    }

    //Auto check
    public long getCmsVersionCheck() {
        return application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).getLong("CMS_VERSION_CHECK", 0);
    }

    public void setCmsVersionCheck(long timestamp) {
        application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("CMS_VERSION_CHECK", timestamp).apply();
    }

    /**
     * Reads through the static instance, which is the same object as this once getInstance has
     * run.
     */
    public Pair<String, String> getCmsVersionCheckInfo() {
        long timestamp = instance.getCmsVersionCheck();
        String time = "Never";
        if (timestamp > 0) {
            Date date = new Date(timestamp);
            time = GlobalData.DATE_TIME_FORMAT.format(date);
        }
        return new Pair<String, String>("Last_CMS_database_check", time);
    }


    /**
     * Builds the rows for an info screen in a fixed order. The current device name comes live from
     * Devices, while the saved device name comes from SavedPrefsInfo.
     */
    public ArrayList<Pair<String, String>> getAppInfoList() {
        ArrayList<Pair<String, String>> titleValuePairs = new ArrayList<>();
        titleValuePairs.add(new Pair<String, String>("Application_name", GlobalData.getInstance().getAppName()));
        titleValuePairs.add(new Pair<String, String>("Package_name", application.getPackageName()));
        titleValuePairs.add(getCmsVersionCheckInfo());
        titleValuePairs.add(getDefaultFileNameInfo());
        titleValuePairs.add(getDefaultTimestampInfo());
        titleValuePairs.add(getDownloadTimeInfo());
        titleValuePairs.add(getFileNameInfo());
        titleValuePairs.add(getTimestampInfo());
        titleValuePairs.add(getScoreInfo());
        titleValuePairs.add(getDeviceNameInfo());
        titleValuePairs.add(new Pair<String, String>("Current_device_name", Devices.getSimpleName()));
        titleValuePairs.add(getVersionCodeInfo());

        return titleValuePairs;
    }

    /**
     * The Camera2 row is added only on API 21 and later. A null hardware-level string from
     * Camera2Container is shown as "Unsupported".
     */
    public ArrayList<Pair<String, String>> getCameraInfoList() {
        ArrayList<Pair<String, String>> titleValuePairs = new ArrayList<>();
        titleValuePairs.add(new Pair<String, String>("Android_Version", Build.VERSION.RELEASE + "  (API " + Build.VERSION.SDK_INT + ")"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String cameraInfo = Camera2Container.getInstance().hardwareLevelToString(Camera2Container.getInstance().getHardwareLevel());
            if (cameraInfo == null)
                cameraInfo = "Unsupported";
            titleValuePairs.add(new Pair<String, String>("Camera2_API", cameraInfo));
        }
        return titleValuePairs;
    }


    // region preferences getters

    public SharedPreferences getPersistentPreferences() {
        return application.getSharedPreferences("Persistent_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when no token has been stored, including after setApplicationToken saved a null
     * token.
     */
    public String getApplicationToken() {
        return getPersistentPreferences().getString("Application_Token", "");
    }

    /**
     * This token exists only in the in-memory map. It is null until setWebAdToken runs and is gone
     * when a new instance is built.
     */
    public String getWebAdToken() {
        return defaultTokens.get("WebAd");
    }

    public void setWebAdToken(String token) {
        defaultTokens.put("WebAd", token);
    }

    /**
     * A null or empty token is replaced by the default for the current context when the map has
     * one. For example, context "1018" with an empty token stores the token mapped to "1018".
     * Without a match the empty or null token is stored, and putString with null removes the key.
     */
    public void setApplicationToken(String token) {
        String contextId = getApplicationContext();
        if ((token == null || token.length() == 0) && defaultTokens.containsKey(contextId))
            token = defaultTokens.get(contextId);
        getPersistentPreferences().edit().putString("Application_Token", token).apply();
        if (token == null || token.isEmpty()) {
            Log.debug(logTag, "token.isEmpty()");
        }
    }

    /**
     * Falls back to "3" when no context has been stored, and that default is also a key in
     * defaultTokens.
     */
    public String getApplicationContext() {
        return getPersistentPreferences().getString("Application_Context", "3");
    }

    /**
     * Written to both files. The persistent copy survives clearStaleSettings, and the copy in
     * Brilanex_preferences keeps the preference screen in step.
     */
    public void setApplicationContext(String appContext) {
        getPersistentPreferences().edit().putString("Application_Context", appContext).apply();
        getPreferences().edit().putString("Application_Context", appContext).apply();
    }

    /**
     * DeviceTester mode forces this to false whatever the stored flag says. The stored flag
     * defaults to true.
     */
    public boolean isSettingsUpdateEnabled() {
        return getScannerViewMode() != ScannerViewMode.DeviceTester && getPersistentPreferences().getBoolean("settings_update_enabled", true);
    }

    public void setSettingsUpdateEnabled(boolean enabled) {
        getPersistentPreferences().edit().putBoolean("settings_update_enabled", enabled).apply();
        getPreferences().edit().putBoolean("settings_update_enabled", enabled).apply();
    }

    /**
     * Needs both the stored flag and GlobalData's report that the platform supports the icon.
     */
    public boolean isShowNotificationIcon() {
        return getPersistentPreferences().getBoolean("show_notification_icon", false) && GlobalData.getInstance().isNotificationIconSupported();
    }

    public void setShowNotificationIcon(boolean enabled) {
        getPersistentPreferences().edit().putBoolean("show_notification_icon", enabled).apply();
        getPreferences().edit().putBoolean("show_notification_icon", enabled).apply();
    }

    public boolean isGrayIadButtonsEnabled() {
        return getPersistentPreferences().getBoolean("gray_iad_buttons_enabled", false);
    }

    public void setGrayIadButtonsEnabled(boolean enabled) {
        getPersistentPreferences().edit().putBoolean("gray_iad_buttons_enabled", enabled).apply();
        getPreferences().edit().putBoolean("gray_iad_buttons_enabled", enabled).apply();
    }

    public boolean isShowRecentScansHiddenButtons() {
        return getPersistentPreferences().getBoolean("show_recent_scans_hidden_buttons", false);
    }

    public void setShowRecentScansHiddenButtons(boolean show) {
        getPersistentPreferences().edit().putBoolean("show_recent_scans_hidden_buttons", show).apply();
        getPreferences().edit().putBoolean("show_recent_scans_hidden_buttons", show).apply();
    }

    public boolean isBrilanexMeAdmin() {
        return getPersistentPreferences().getBoolean("brilanex_me_admin", false);
    }

    public void setBrilanexMeAdmin(boolean enabled) {
        getPersistentPreferences().edit().putBoolean("brilanex_me_admin", enabled).apply();
        getPreferences().edit().putBoolean("brilanex_me_admin", enabled).apply();
    }

    public void setTempWebIadUrl(String url) {
        getPersistentPreferences().edit().putString("temp_web_iad_url", url).apply();
        getPreferences().edit().putString("temp_web_iad_url", url).apply();
    }

    /**
     * A null argument is ignored and keeps the current settings. Otherwise the new settings become
     * the ones read by the Android version checks and are saved.
     */
    public void setAppSettings(ApplicationSettings appSettings) {
        if (appSettings == null)
            return;
        this.appSettings = appSettings;
        appSettings.save();
    }

    /**
     * True for PROD, QA and DEV.
     */
    public boolean isNotNativeEnv() {
        return getBrilanexAdEnv() != SettingsHelper.BrilanexAdEnv.NATIVE;
    }

    /**
     * The type is stored as an ordinal string, with S3OnLine ("2") as the default. Non-numeric or
     * out-of-range text, such as "7", throws before the assignment, so S3OnLine is returned and
     * written back.
     */
    public CmsType getCmsType() {
        CmsType cmsType = CmsType.S3OnLine;
        String cmsTypeStr = getPreferences().getString("cms_type", String.valueOf(cmsType.ordinal()));
        try {
            cmsType = CmsType.values()[Integer.valueOf(cmsTypeStr)];
        } catch (Exception e) {
            Log.error(logTag, "getCmsType: CmsType." + cmsTypeStr + " doesn't exist", e);
            setCmsType(cmsType);
        }
        return cmsType;
    }
    public void setCmsType(CmsType cmsType) {
        getPreferences().edit().putString("cms_type", String.valueOf(cmsType.ordinal())).apply();
    }

    /**
     * Works the same way as getCmsType. Bad or out-of-range text keeps PROD ("1"), which is then
     * stored in place of the bad value.
     */
    public BrilanexAdEnv getBrilanexAdEnv() {
        BrilanexAdEnv brilanexAdEnv = BrilanexAdEnv.PROD; // BrilanexAdEnv.PROD is default
        String brilanexAdEnvStr = getPreferences().getString("webad_env", String.valueOf(brilanexAdEnv.ordinal()));
        try {
            brilanexAdEnv = BrilanexAdEnv.values()[Integer.valueOf(brilanexAdEnvStr)];
        } catch (Exception e) {
            Log.error(logTag, "getBrilanexAdEnv: BrilanexAdEnv." + brilanexAdEnvStr + " doesn't exist", e);
            setBrilanexAdEnv(brilanexAdEnv);
        }
        return brilanexAdEnv;
    }
    public void setBrilanexAdEnv(BrilanexAdEnv brilanexAdEnv) {
        getPreferences().edit().putString("webad_env", String.valueOf(brilanexAdEnv.ordinal())).apply();
    }

    /**
     * Reads the enum name from Persistent_preferences. An unknown name is logged and Normal is
     * returned, but the stored text is not rewritten.
     */
    public ScannerViewMode getScannerViewMode() {
        ScannerViewMode scannerViewMode = ScannerViewMode.Normal;
        String scannerViewModeStr = getPersistentPreferences().getString("view_mode", scannerViewMode.name());
        try {
            scannerViewMode = ScannerViewMode.valueOf(scannerViewModeStr);
        } catch (Exception e) {
            Log.error(logTag, "getScannerViewMode: ScannerViewMode." + scannerViewModeStr + " doesn't exist", e);
        }
        return scannerViewMode;
    }

    /**
     * Backup restore runs before backup save. When switching from Troubleshoot to DeviceTester,
     * the original settings are therefore restored first and then backed up again, so the backup
     * always holds the settings from before any test mode.
     */
    public void setScannerViewMode(ScannerViewMode scannerViewMode) {
        ScannerViewMode previousViewMode = getScannerViewMode();
        switch (previousViewMode) {
            case DeviceTester:
            case Troubleshoot:
                // savePreferences does not clear the main file first, so keys added while in test
                // mode that are not in the backup stay in place.
                savePreferences(getBackupPreferences().getAll(), "Brilanex_preferences");
                getBackupPreferences().edit().clear().apply();
                break;
        }

        String[] viewModeEntries;
        switch (scannerViewMode) {
            case DeviceTester:
            case Troubleshoot:
                // Saves the current settings, then forces shoot button on, image sharing on, crop
                // area off, exposure compensation disabled and the identity color matrix.
                savePreferences(getPreferences().getAll(), "Brilanex_preferences_backup");

                setShowShootButton(true);
                setShareSavedImages(true);
                setDisplayCropArea(false);
                setExposureCompensationType(R.string.disabled_capital);
                ColorMatrixContainer.ColorMatrix colorMatrix = new ColorMatrixContainer.ColorMatrix("UnitMatrix", ColorMatrixContainer.ColorMatrix.UnitMatrix);
                colorMatrixContainer.setActiveColorMatrix(colorMatrix);
                // view_mode is written only after this call, so initialize still sees the previous
                // mode when it decides whether to wipe stale settings.
                initialize();
                break;
            default:
                setDisplayCropArea(true);
                break;
        }
        // Each entry from the resource array is compared, with spaces removed and case ignored, to
        // the enum name. For example, an entry "Device Tester" matches DeviceTester, and the entry
        // text itself is what gets stored.
        viewModeEntries = application.getResources().getStringArray(R.array.view_mode_entries);

        boolean isValid = false;
        for (String entry : viewModeEntries) {
            String modeName = entry.replace(" ", "");
            if (scannerViewMode.name().equalsIgnoreCase(modeName)) {
                isValid = true;
                getPreferences().edit().putString("view_mode", entry).apply();
                getPersistentPreferences().edit().putString("view_mode", entry).apply();
                break;
            }
        }
        // When the name matches no entry, the method logs it and starts over with Normal.
        if (!isValid) {
            Log.debug(logTag, "setViewMode() Error: ViewModes." + scannerViewMode.name() + " doesn't match pref_strings.view_mode_entries");
            setScannerViewMode(ScannerViewMode.Normal);
        }
    }

    public void setLastBrowsingPath(String path) {
        getPersistentPreferences().edit().putString("last_browsing_path", path).apply();
    }

    /**
     * Falls back to the external storage root when nothing is stored or when the stored path no
     * longer exists on disk.
     */
    public String getLastBrowsingPath() {
        String path = getPersistentPreferences().getString("last_browsing_path", Environment.getExternalStorageDirectory().getAbsolutePath());
        if(!new File(path).exists()){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    /**
     * Both values go through one editor, so a single apply commits the path and its processed flag
     * together.
     */
    public void setLastScannedImage(String lastScannedImagePath, boolean processed){
        SharedPreferences.Editor edit = getPersistentPreferences().edit();
        edit.putString("last_scanned_image", lastScannedImagePath);
        edit.putBoolean("last_scanned_image_processed", processed);
        edit.apply();
    }

    /**
     * Returns null when no image has been recorded.
     */
    public String getLastScannedImage(){
        return getPersistentPreferences().getString("last_scanned_image", null);
    }

    public boolean isLastScannedImageProcessed(){
        return getPersistentPreferences().getBoolean("last_scanned_image_processed", false);
    }

    /**
     * A null argument stores "" rather than JSON text.
     */
    public void setBusinessCardData(BrilanexMeUserData businessCardData) {
        String strBusinessCardData = businessCardData == null ? "" : WebHelper.getInstance().getGson().toJson(businessCardData);
        getPersistentPreferences().edit().putString("user_business_card_data", strBusinessCardData).apply();
    }

    /**
     * Never returns null. A missing value, or one that fails to parse or parses to null, yields a
     * new empty BrilanexMeUserData.
     */
    public BrilanexMeUserData getUserProfileData() {
        BrilanexMeUserData userProfileData = null;
        String strUserProfileData = getPersistentPreferences().getString("user_profile_data", null);
        if (strUserProfileData != null) {
            try {
                userProfileData = WebHelper.getInstance().getGson().fromJson(strUserProfileData, BrilanexMeUserData.class);
            } catch (Exception e) { }
        }
        if (userProfileData == null) {
            userProfileData = new BrilanexMeUserData();
        }
        return userProfileData;
    }

    /**
     * A null profile stores "" and then also clears the business card data through
     * setBusinessCardData(null). A non-null profile leaves the business card untouched.
     */
    public void setUserProfileData(BrilanexMeUserData userProfileData) {
        String strUserProfileData = userProfileData == null ? "" : WebHelper.getInstance().getGson().toJson(userProfileData);
        getPersistentPreferences().edit().putString("user_profile_data", strUserProfileData).apply();
        if (strUserProfileData.isEmpty())
            setBusinessCardData(userProfileData);
    }


    /**
     * Never null: "" when no personal marker is stored.
     */
    public String getPersonalCode() {
        BrilanexMeUserData userData = getUserProfileData();
        return userData.isEmpty() ? "" : userData.markerValue;
    }

    /**
     * The personal code row is offered to every user; an empty code shows the claim text.
     */
    public boolean isPersonalCodeEnabled() {
        return true;
    }

    /**
     * "host:port" of one stand-in server that every content, events and device-lab host is sent
     * to (FTP on port + 1); "" keeps the code's own addresses.
     */
    public String getServerOverride() {
        return getStringPref("server_override", "");
    }

    public boolean isBipEnabled() {
        return getPreferences().getBoolean("Bip", true);
    }

    public boolean isVibrateEnabled() {
        return getPreferences().getBoolean("Vibrate", true);
    }

    public boolean isShowSettingsButton() {
        return getPreferences().getBoolean("show_settings_button", false);
    }

    public void setShowSettingsButton(boolean showSettingsButton) {
        getPreferences().edit().putBoolean("show_settings_button", showSettingsButton).apply();
    }

    /**
     * This field and the cached flags below are filled by applyLoadedSettings rather than read on
     * each call, so a preference change shows up here only after that method runs again.
     */
    private int markerImageViewMode = 0;
    public int getMarkerImageViewMode() {
        return markerImageViewMode;
    }

    private boolean continuouslyUpdateOptionalDetections = false;

    public boolean isContinuouslyUpdateOptionalDetections() {
        return continuouslyUpdateOptionalDetections;
    }

    public boolean isShareSavedImages() {
        return getPreferences().getBoolean("share_saved_images", true);
    }

    public void setShareSavedImages(boolean shareSavedImages) {
        getPreferences().edit().putBoolean("share_saved_images", shareSavedImages).apply();
    }

    private boolean displayFps = false;

    public boolean isDisplayFps() {
        return displayFps;
    }

    /**
     * Cached like the fields above, but its setter also writes the preference, so a change made
     * through the setter takes effect at once.
     */
    private boolean displayCropArea = false;
    public boolean isDisplayCropArea() {
        return displayCropArea;
    }

    public void setDisplayCropArea(boolean displayCropArea) {
        this.displayCropArea = displayCropArea;
        getPreferences().edit().putBoolean("Display_CropArea", displayCropArea).apply();
    }


    private boolean displayEngineLog = false;
    public boolean isDisplayEngineLog() {
        return displayEngineLog;
    }

    public boolean isCmsLoadStatus() {
        return getPreferences().getBoolean("CMS_Load_Status", false);
    }

    private boolean captureOnlyFalseDetection = false;
    public boolean isCaptureOnlyFalseDetection() {
        return captureOnlyFalseDetection;
    }

    private int captureDetectionThreshold = 0;
    public int getCaptureDetectionThreshold() {
        return captureDetectionThreshold;
    }

    public boolean isShowShootButton() {
        return getPreferences().getBoolean("Show_shoot_button", false);
    }

    public void setShowShootButton(boolean showShootButton) {
        getPreferences().edit().putBoolean("Show_shoot_button", showShootButton).apply();
    }

    /**
     * Camera2 uses its own "c2_" key, so each camera API keeps a separate value for this setting,
     * and the same holds for the other keyed getters below.
     */
    public boolean isTouchMarkerToFocus () {
        String keyPref = isCamera2Enabled() ? "c2_touch_marker_to_focus" : "touch_marker_to_focus";
        return getPreferences().getBoolean(keyPref, true);
    }

    public boolean isTouchMarkerToChangeCropArea () {
        String keyPref = isCamera2Enabled() ? "c2_touch_marker_to_change_crop_area" : "touch_marker_to_change_crop_area";
        return getPreferences().getBoolean(keyPref, false);
    }

    public boolean isSaveProcessedFrame() {
        return getPreferences().getBoolean("save_processed_frame", false);
    }

    public boolean isSetSharpnessToMinimum() {
        String keyPref = isCamera2Enabled() ? "c2_set_sharpness_to_minimum" : "set_sharpness_to_minimum";
        return getPreferences().getBoolean(keyPref, true);
    }

    /**
     * Defaults to 75. Text that fails to parse is replaced by "75" in the main file.
     */
    public int getReqFramePercent() {
        int reqFramePercent = 75;
        try {
            reqFramePercent = Integer.parseInt(getPreferences().getString("REQ_FRAME_PERCENT", "" + reqFramePercent));
        } catch (Exception e) {
            e.printStackTrace();
            getPreferences().edit().putString("REQ_FRAME_PERCENT", "" + reqFramePercent).apply();
        }
        return reqFramePercent;
    }

    /**
     * Width is a percentage of the screen width with integer truncation, so 1081 × 75 / 100 gives
     * 810. The stored REQ_WIDTH, or 540 when it is absent, is used only when that product is 0 or
     * less, for example while the screen width is still unknown.
     */
    public int getReqWidth() {
        int reqWidth = GlobalData.getInstance().getScreenWidth() * getReqFramePercent() / 100;
        if (reqWidth <= 0) {
            reqWidth = 540;
            try {
                reqWidth = Integer.parseInt(getPreferences().getString("REQ_WIDTH", "" + reqWidth));
            } catch (Exception e) {
                e.printStackTrace();
                getPreferences().edit().putString("REQ_WIDTH", "" + reqWidth).apply();
            }
        }
        return reqWidth;
    }


    /**
     * Works like getReqWidth: a 1920 screen height at 75 gives 1440. The stored REQ_HEIGHT, or
     * 960, is used only when the product is 0 or less.
     */
    public int getReqHeight() {
        int reqHeight = GlobalData.getInstance().getScreenHeight() * getReqFramePercent() / 100;
        if (reqHeight <= 0) {
            reqHeight = 960;
            try {
                reqHeight = Integer.parseInt(getPreferences().getString("REQ_HEIGHT", "" + reqHeight));
            } catch (Exception e) {
                e.printStackTrace();
                getPreferences().edit().putString("REQ_HEIGHT", "" + reqHeight).apply();
            }
        }
        return reqHeight;
    }

    public boolean isQrCodeEnabled() {
        return getPreferences().getBoolean("scanner_QR_code_enabled", true);
    }

    public boolean isBarcodeEnabled() {
        return getPreferences().getBoolean("scanner_barcode_enabled", false);
    }

    /**
     * Defaults to 0 and writes "0" back when the stored text fails to parse.
     */
    public int getGpuEngineViewMode() {
        int gpuEngineViewMode = 0;
        try {
            gpuEngineViewMode = Integer.parseInt(getPreferences().getString("gpu_engine_view_mode", String.valueOf(gpuEngineViewMode)));
        } catch (Exception ex) {
            ex.printStackTrace();
            getPreferences().edit().putString("gpu_engine_view_mode", String.valueOf(gpuEngineViewMode)).apply();
        }
        return gpuEngineViewMode;
    }

    /**
     * Same parse-and-repair pattern as getGpuEngineViewMode, with a default of 0.
     */
    public int getEventsCollectorRunningMode() {
        int eventsCollectorRunningMode = 0;
        try {
            eventsCollectorRunningMode = Integer.parseInt(getPreferences().getString("events_collector_running_mode", String.valueOf(eventsCollectorRunningMode)));
        } catch (Exception ex) {
            ex.printStackTrace();
            getPreferences().edit().putString("events_collector_running_mode", String.valueOf(eventsCollectorRunningMode)).apply();
        }
        return eventsCollectorRunningMode;
    }

    public String getEventsCollectorCustomUrl() {
        String customUrl = getPreferences().getString("events_collector_custom_url", null);
        if(customUrl != null){
            if (customUrl.length() > 0 && !customUrl.toLowerCase().startsWith("http://") && !customUrl.toLowerCase().startsWith("https://")) {
                customUrl = "http://"  + customUrl;
            }
            boolean isValidUrl = Patterns.WEB_URL.matcher(customUrl).matches();
            customUrl = isValidUrl ? customUrl : null;
            if (customUrl == null) {
                getPreferences().edit().putString("events_collector_custom_url", customUrl).apply();
            }
        }
        return customUrl;
    }

    /**
     * Unlike the integer getters, these vector getters have no fallback. Stored text that is not a
     * float makes Float.valueOf throw NumberFormatException out to the caller.
     */
    public Vector3 getDarkThresholds() {
        SharedPreferences prefs = getPreferences();
        Vector3 darkThresholds = new Vector3();
        darkThresholds.x = Float.valueOf(prefs.getString("Dark_Thresholds_Red", "0.05"));
        darkThresholds.y = Float.valueOf(prefs.getString("Dark_Thresholds_Green", "0.05"));
        darkThresholds.z = Float.valueOf(prefs.getString("Dark_Thresholds_Blue", "0.05"));
        return darkThresholds;
    }

    public Vector3 getBrightThresholds() {
        SharedPreferences prefs = getPreferences();
        Vector3 brightThresholds = new Vector3();
        brightThresholds.x = Float.valueOf(prefs.getString("Bright_Thresholds_Red", "1.4"));
        brightThresholds.y = Float.valueOf(prefs.getString("Bright_Thresholds_Green", "1.4"));
        brightThresholds.z = Float.valueOf(prefs.getString("Bright_Thresholds_Blue", "1.4"));
        return brightThresholds;
    }

    public Vector3 getColorOptMinRange() {
        SharedPreferences prefs = getPreferences();
        Vector3 colorOptMinRange = new Vector3();
        colorOptMinRange.x = Float.valueOf(prefs.getString("Color_Optimization_Min_Range_Red", "0.5"));
        colorOptMinRange.y = Float.valueOf(prefs.getString("Color_Optimization_Min_Range_Green", "0.5"));
        colorOptMinRange.z = Float.valueOf(prefs.getString("Color_Optimization_Min_Range_Blue", "0.5"));
        return colorOptMinRange;
    }

    public Vector3 getColorOptMaxRange() {
        SharedPreferences prefs = getPreferences();
        Vector3 colorOptMaxRange = new Vector3();
        colorOptMaxRange.x = Float.valueOf(prefs.getString("Color_Optimization_Max_Range_Red", "0.5"));
        colorOptMaxRange.y = Float.valueOf(prefs.getString("Color_Optimization_Max_Range_Green", "0.5"));
        colorOptMaxRange.z = Float.valueOf(prefs.getString("Color_Optimization_Max_Range_Blue", "0.5"));
        return colorOptMaxRange;
    }

    /**
     * Read through getIntPref, so an override applies. The default is 4, and the edit field limits
     * input to 1 through 50.
     */
    public int getProbSize() {
        return getIntPref("Prob_Size", 4);
    }

    public boolean isTestModeOn() {
        return getPreferences().getBoolean("Test_Mode_On_Off", false);
    }

    public void setTestModeOn(boolean isOn){
        getPreferences().edit().putBoolean("Test_Mode_On_Off", isOn).apply();
    }

    public String getTestModeMarker(){
        return getPreferences().getString("test_mode_marker", "");
    }

    public String getGreenLogMarker(){
        return getPreferences().getString("green_log_marker", "123545326");
    }

    /**
     * Puts a comma after every character except the last, skipping commas already present, so
     * "123" gives "1,2,3" and "1,2" stays "1,2". The marker must not be empty, since the final
     * charAt would then be given index -1 and throw.
     */
    public String getGreenLogMarkerFiltered() {
        String logMarker = SettingsHelper.getInstance().getGreenLogMarker();
        StringBuilder builder = new StringBuilder(logMarker.length() * 2);
        // Put a comma after every character except the last one, skipping existing commas
        for (int i = 0; i < logMarker.length() - 1; i++) {
            if (logMarker.charAt(i) != ',') {
                builder.append(logMarker.charAt(i)).append(',');
            }
        }
        builder.append(logMarker.charAt(logMarker.length() - 1));
        return builder.toString();
    }

    public void setTestModeMarker(String markerId){
        getPreferences().edit().putString("test_mode_marker", markerId).apply();
    }

    /**
     * Defaults to 5 and writes "5" back when the stored text fails to parse.
     */
    public int getCmsVersionCheckInterval() {
        int cmsVersionCheckInterval = 5;
        try {
            cmsVersionCheckInterval = Integer.parseInt(getPreferences().getString("CMS_version_check_interval", "" + cmsVersionCheckInterval));
        } catch (Exception e) {
            e.printStackTrace();
            getPreferences().edit().putString("CMS_version_check_interval", "" + cmsVersionCheckInterval).apply();
        }
        return cmsVersionCheckInterval;
    }

    /**
     * Holds a string resource id (manual, disabled or continuous), not an index.
     * applyLoadedSettings fills it from the stored label.
     */
    private int exposureCompensationType = 0;
    public int getExposureCompensationType () {
        return exposureCompensationType;
    }

    /**
     * Stores the resolved resource text under the key for the active camera API, and
     * applyLoadedSettings later matches that text back to an id.
     */
    public void setExposureCompensationType (int exposureCompensationType) {
        this.exposureCompensationType = exposureCompensationType;
        String keyPref = isCamera2Enabled() ? "c2_exposure_compensation_type" : "Exposure_Compensation_Type";
        getPreferences().edit().putString(keyPref, application.getString(exposureCompensationType)).apply();
    }

    /**
     * A stored or default value below the camera's minimum exposure compensation is raised to it
     * and written back. The MIN_VALUE default therefore always takes that minimum.
     */
    public int getExposureCompensationMin () {
        int defaultValue = Integer.MIN_VALUE;
        String keyPref = isCamera2Enabled() ? "c2_exposure_compensation_min_compensation" : "Exposure_Compensation_Min_Compensation";
        // For example, with no stored value the MIN_VALUE default is returned by getIntPref, then
        // raised to a camera minimum of -12, and "-12" is stored.
        int minExposureCompensation = getIntPref(keyPref, defaultValue);
        if (minExposureCompensation < CameraContainer.getInstance().getMinExposureCompensation()) {
            minExposureCompensation = CameraContainer.getInstance().getMinExposureCompensation();
            getPreferences().edit().putString(keyPref, "" + minExposureCompensation).apply();
        }
        return minExposureCompensation;
    }

    /**
     * Clamped to the camera's maximum exposure compensation only when a camera is available.
     * Otherwise the MAX_VALUE default is returned unchanged.
     */
    public int getExposureCompensationMax () {
        int defaultValue = Integer.MAX_VALUE;
        String keyPref = isCamera2Enabled() ? "c2_exposure_compensation_max_compensation" : "Exposure_Compensation_Max_Compensation";
        int maxExposureCompensation = getIntPref(keyPref, defaultValue);
        // With no camera available the condition short-circuits, so nothing is clamped or written.
        if (CameraContainer.getInstance().isCameraAvailable() && maxExposureCompensation > CameraContainer.getInstance().getMaxExposureCompensation()) {
            maxExposureCompensation = CameraContainer.getInstance().getMaxExposureCompensation();
            getPreferences().edit().putString(keyPref, "" + maxExposureCompensation).apply();
        }
        return maxExposureCompensation;
    }

    /**
     * The cap is the mean of the absolute min and max, summed as longs so an unclamped MAX_VALUE
     * max does not overflow. For example, min -12 and max 12 give 12. A
     * stored factor above the cap is lowered to it and written back. One that fails to parse falls
     * back to the cap without being written.
     */
    public int getExposureCompensationFactor () {
        int defaultValue = (int) (((long) Math.abs(getExposureCompensationMin()) + Math.abs(getExposureCompensationMax())) / 2);
        int exposureCompensationFactor = defaultValue;
        String keyPref = isCamera2Enabled() ? "c2_exposure_compensation_factor" : "Exposure_Compensation_Factor";
        try {
            // Stored text that fails to parse, such as "", leaves the cap in place. The comparison
            // below then sees no excess and writes nothing.
            exposureCompensationFactor = Integer.parseInt(getPreferences().getString(keyPref, "" + defaultValue));
        } catch (Exception e) {
        }
        if (exposureCompensationFactor > defaultValue) {
            exposureCompensationFactor = defaultValue;
            getPreferences().edit().putString(keyPref, "" + exposureCompensationFactor).apply();
        }
        return exposureCompensationFactor;
    }

    /**
     * Defaults to 500. Unlike most getters here, a parse failure returns the default without
     * writing it back.
     */
    public long getDelayExposureCompensationFactor () {
        long defaultValue = 500;
        long delayExposureCompensationFactor = defaultValue;
        try {
            String keyPref = isCamera2Enabled() ? "c2_delay_exposure_compensation_factor" : "Delay_Exposure_Compensation_Factor";
            delayExposureCompensationFactor = Long.parseLong(getPreferences().getString(keyPref, "" + defaultValue));
        } catch (Exception e) {
        }
        return delayExposureCompensationFactor;
    }


    /**
     * Defaults to 0, and a parse failure also returns that default without writing it back.
     */
    public long getDelayExposureCompensationOnUnemptyLog () {
        long defaultValue = 0;
        long delayExposureCompensationOnUnemptyLog = defaultValue;
        String keyPref = isCamera2Enabled() ? "c2_delay_exposure_compensation_on_unempty_log" : "Delay_Exposure_Compensation_on_unempty_log";
        try {
            delayExposureCompensationOnUnemptyLog = Long.parseLong(getPreferences().getString(keyPref, "" + defaultValue));
        } catch (Exception e) {
        }
        return delayExposureCompensationOnUnemptyLog;
    }

    /**
     * True only when the cached type is continuous and the flag is set. The flag goes through
     * getBooleanPref, so an override can switch it.
     */
    public boolean isContinuesExposureCompensationSmartMode() {
        boolean isExposureCompensationTypeContinous = getExposureCompensationType() == R.string.continues_capital;
        String keyPref = isCamera2Enabled() ? "c2_continues_exposure_compensation_smart_mode" : "Continues_Exposure_Compensation_smart_mode";
        return isExposureCompensationTypeContinous && getBooleanPref(keyPref, false);
    }

    /**
     * Defaults to 1000 and writes the default back on a parse failure. The non-Camera2 key must
     * keep its spelling as it stands, since any other spelling would stop reading the value
     * already stored under it.
     */
    public long getDelayBeforeContinuesModeResumes() {
        long delay = 1000;
        String keyPref = isCamera2Enabled() ? "c2_delay_before_continues_mode_resumes" : "Delay_before_contunues_mode_resumes";
        try {
            delay = Long.parseLong(getPreferences().getString(keyPref, String.valueOf(delay)));
        } catch (Exception e) {
            getPreferences().edit().putString(keyPref, String.valueOf(delay)).apply();
        }
        return delay;
    }

    /**
     * On devices below API 21 the stored flag is ignored and this returns false.
     */
    public boolean isCamera2Enabled() {
        return getPreferences().getBoolean("c2_api_enabled", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Indexes 0 through 7 map to the modes below. Any other number gives auto without a rewrite,
     * while non-numeric text gives auto and stores "0".
     */
    public CameraContainer.WhiteBalanceMode getWhiteBalanceMode () {
        int whiteBalanceModeIndex = 0;
        String keyPref = isCamera2Enabled() ? "c2_white_balance" : "white_balance";
        try {
            whiteBalanceModeIndex = Integer.parseInt(getPreferences().getString(keyPref, "" + whiteBalanceModeIndex));
        } catch (Exception e) {
            e.printStackTrace();
            getPreferences().edit().putString(keyPref, "" + whiteBalanceModeIndex).apply();
        }

        switch (whiteBalanceModeIndex) {
            case 0:
                return CameraContainer.WhiteBalanceMode.auto;
            case 1:
                return CameraContainer.WhiteBalanceMode.daylight;
            case 2:
                return CameraContainer.WhiteBalanceMode.cloudy_daylight;
            case 3:
                return CameraContainer.WhiteBalanceMode.fluorescent;
            case 4:
                return CameraContainer.WhiteBalanceMode.warm_fluorescent;
            case 5:
                return CameraContainer.WhiteBalanceMode.incandescent;
            case 6:
                return CameraContainer.WhiteBalanceMode.shade;
            case 7:
                return CameraContainer.WhiteBalanceMode.twilight;
            default:
                return CameraContainer.WhiteBalanceMode.auto;
        }
    }

    /**
     * Focus mode is stored as an ordinal string with infinity as the default. A non-numeric or
     * out-of-range index falls back to infinity and writes its ordinal back.
     */
    public CameraContainer.FocusMode getFocusMode () {
        CameraContainer.FocusMode focusMode = CameraContainer.FocusMode.infinity;
        String keyPref = isCamera2Enabled() ? "c2_focus_mode" : "focus_mode";
        try {
            int focusModeIndex = Integer.parseInt(getPreferences().getString(keyPref, "" + focusMode.ordinal()));
            focusMode = CameraContainer.FocusMode.values()[focusModeIndex];
        } catch (Exception e) {
            e.printStackTrace();
            getPreferences().edit().putString(keyPref, "" + focusMode.ordinal()).apply();
        }
        return focusMode;
    }

    /**
     * The index is stored without checking it, and getFocusMode replaces an invalid one on the
     * next read.
     */
    public void setFocusMode (int focusModeIndex) {
        String keyPref = isCamera2Enabled() ? "c2_focus_mode" : "focus_mode";
        getPreferences().edit().putString(keyPref, "" + focusModeIndex).apply();
    }

    /**
     * The default is 1 under Camera2 and 8 otherwise. A stored zoom above the container's
     * getMaxZoom is replaced by that default and written back. A value that fails to parse returns
     * the default without writing.
     */
    public float getCameraZoom () {
        String keyPref = isCamera2Enabled() ? "c2_camera_zoom" : "camera_zoom";
        float defaultMinZoom = isCamera2Enabled() ? 1 : 8;
        float cameraZoom = defaultMinZoom;
        try {
            float storedZoom = Float.parseFloat(getPreferences().getString(keyPref, "" + cameraZoom));
            if (storedZoom <= CameraContainer.getInstance().getMaxZoom()) {
                cameraZoom = storedZoom;
            } else {
                // A stored zoom above the camera maximum is overwritten by the default here.
                setCameraZoom(cameraZoom);
            }
        } catch (Exception e) {
        }
        return cameraZoom;
    }

    public void setCameraZoom (float cameraZoom) {
        String keyPref = isCamera2Enabled() ? "c2_camera_zoom" : "camera_zoom";
        getPreferences().edit().putString(keyPref, "" + cameraZoom).apply();
    }

    public ColorMatrixContainer getColorMatrixContainer() {
        return colorMatrixContainer;
    }

    /**
     * Fixed at 6000 ms, and no preference is read.
     */
    public long getFrameTimeoutMs () {
        return 3 * 2000L;
    }

    public boolean isShowMovementState () {
        String keyPref = isCamera2Enabled() ? "c2_show_movement_state" : "show_movement_state";
        return getBooleanPref(keyPref, false);
    }

    /**
     * Defaults to true, and the value can be overridden through overrideValues.
     */
    public boolean isSkipOnMotion() {
        return getBooleanPref("skip_on_motion", true);
    }

    /**
     * Defaults to 2.0 and writes that default back when the stored text fails to parse.
     */
    public float getMotionDetectionThreshold() {
        String keyPref = isCamera2Enabled() ? "c2_motion_detection_threshold" : "motion_detection_threshold";
        float motionDetectionThreshold = 2.f;
        try {
            motionDetectionThreshold = Float.parseFloat(getPreferences().getString(keyPref, String.valueOf(motionDetectionThreshold)));
        } catch (Exception e) {
            getPreferences().edit().putString(keyPref, String.valueOf(motionDetectionThreshold)).apply();
        }
        return motionDetectionThreshold;
    }

    //endregion

    public void setDeviceSettingsComments(String deviceSettingsComments) {
        // A null argument is stored as the text "null" because of the string concatenation.
        getPreferences().edit().putString("device_settings_comments", "" + deviceSettingsComments).apply();
    }

    // region Load parsed settings

    private void applyLoadedSettings() {
        // Turns the stored label back into a resource id by comparing it with each resource
        // string. A label that matches none of them keeps the continuous id.
        String exposureCompensationTypeStr = getStringPref(isCamera2Enabled() ?  "c2_exposure_compensation_type" : "Exposure_Compensation_Type", application.getString(R.string.continues_capital));
        int exposureCompensationType = R.string.continues_capital;
        if (exposureCompensationTypeStr.equals(application.getString(R.string.manual_capital)))
            exposureCompensationType = R.string.manual_capital;
        else if (exposureCompensationTypeStr.equals(application.getString(R.string.disabled_capital)))
            exposureCompensationType = R.string.disabled_capital;
        else if (exposureCompensationTypeStr.equals(application.getString(R.string.continues_capital)))
            exposureCompensationType = R.string.continues_capital;
        this.exposureCompensationType = exposureCompensationType;

        displayFps = getPreferences().getBoolean("Display_FPS", false);
        displayCropArea = getPreferences().getBoolean("Display_CropArea", true);
        displayEngineLog = getPreferences().getBoolean("Display_EngineLog", false);
        // The older boolean "show_marker_image" only seeds the default (1 or 0). A stored
        // "marker_image_view_mode" string takes precedence over it.
        markerImageViewMode = getPreferences().getBoolean("show_marker_image", false) ? 1 : 0;
        try {
            markerImageViewMode = Integer.parseInt(getPreferences().getString("marker_image_view_mode", String.valueOf(markerImageViewMode)));
        } catch (Exception e) {
            Log.error(logTag, "Error: failed to update mMarkerImageViewMode", e);
            getPreferences().edit().putString("marker_image_view_mode", String.valueOf(markerImageViewMode)).apply();
        }
        continuouslyUpdateOptionalDetections = getPreferences().getBoolean("continuously_update_optional_detections", true);
        captureOnlyFalseDetection = getPreferences().getBoolean("capture_only_false_detection", false);
        try {
            // On a parse failure the previous cached threshold is kept, and that value is written
            // back in place of the bad text.
            captureDetectionThreshold = Integer.parseInt(getPreferences().getString("capture_detection_threshold", "0"));
        } catch (Exception e) {
            Log.error(logTag, "Error: failed to update mCaptureDetectionThreshold", e);
            getPreferences().edit().putString("capture_detection_threshold", String.valueOf(captureDetectionThreshold)).apply();
        }
        // updatePreferenceSummary ends by calling this method, so refreshing any summary also
        // clears a pending restart flag.
        restartRequired = false;
    }

    //endregion

    //region Input filters

    private static final InputFilter[] filters0to1 = {new RangeInputFilter(0, 1)};
    /**
     * Each shared array holds one stateless filter that is used for every field needing that
     * range. Bounds are integers, but the filter parses doubles, so "0.5" passes the 0 to 1
     * filter.
     */
    private static final InputFilter[] filters0to10 = {new RangeInputFilter(0, 10)};
    private static final InputFilter[] filters1to50 = {new RangeInputFilter(1, 50)};
    private static final InputFilter[] filters0to255 = {new RangeInputFilter(0, 255)};
    private static final InputFilter[] filters0to100 = {new RangeInputFilter(0, 100)};

    /**
     * Fixed keys are matched ignoring case. The Exposure_Compensation and zoom branches use
     * case-sensitive startsWith, so only keys beginning exactly with those texts get the
     * camera-based ranges.
     */
    public void applyInputFilters(EditTextPreference editTextPreference) {
        CameraContainer cameraContainer = CameraContainer.getInstance();
        if (editTextPreference.getKey().equalsIgnoreCase("Dark_Thresholds_Red")) {
            editTextPreference.getEditText().setFilters(filters0to255);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Dark_Thresholds_Green")) {
            editTextPreference.getEditText().setFilters(filters0to255);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Dark_Thresholds_Blue")) {
            editTextPreference.getEditText().setFilters(filters0to255);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Bright_Thresholds_Red")) {
            editTextPreference.getEditText().setFilters(filters0to10);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Bright_Thresholds_Green")) {
            editTextPreference.getEditText().setFilters(filters0to10);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Bright_Thresholds_Blue")) {
            editTextPreference.getEditText().setFilters(filters0to10);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Min_Range_Red")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Min_Range_Green")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Min_Range_Blue")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Max_Range_Red")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Max_Range_Green")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Color_Optimization_Max_Range_Blue")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Prob_Size")) {
            editTextPreference.getEditText().setFilters(filters1to50);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Quality_Threshold")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("REQ_FRAME_PERCENT")) {
            editTextPreference.getEditText().setFilters(filters0to100);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Exposure_Lock_X_Delta")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().equalsIgnoreCase("Exposure_Lock_Y_Delta")) {
            editTextPreference.getEditText().setFilters(filters0to1);
        } else if (editTextPreference.getKey().startsWith("Exposure_Compensation")) {
            if (cameraContainer.isCameraAvailable()) {
                // The range is built on each call from the camera's current limits, and no filter
                // is set when no camera is available.
                InputFilter[] filters = new InputFilter[]{new RangeInputFilter(cameraContainer.getMinExposureCompensation(), cameraContainer.getMaxExposureCompensation())};
                editTextPreference.getEditText().setFilters(filters);
            }
        } else if (editTextPreference.getKey().startsWith("camera_zoom") || editTextPreference.getKey().startsWith("c2_camera_zoom")) {
            if (cameraContainer.isCameraAvailable()){
                // The lower bound is 1 under Camera2 and 0 otherwise, matching the zoom title in
                // updatePreferenceSummary. The float maximum is truncated to int.
                InputFilter[] filters = new InputFilter[]{new RangeInputFilter(isCamera2Enabled() ? 1:0, (int)cameraContainer.getMaxZoom())};
                editTextPreference.getEditText().setFilters(filters);
            }
        }
    }

    /**
     * The bounds may be given in either order, because isInRange sorts them before comparing.
     */
    public static class RangeInputFilter implements InputFilter {
        private double min;
        private double max;

        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Returning null accepts the edit and returning an empty string rejects it. The edit is
         * checked as it would leave the text: source[start, end) replacing dest[dstart, dend). A
         * lone "-" is let through so a negative number can be started, and so is a number between
         * 0 and the far bound of its sign, which more digits can still bring into range (with
         * min 10, "5" for "50"). Any other text that does not parse as a double is rejected.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text the field would hold after the edit. For example, dest "1" with the
            // cursor at the end and "5" typed gives "15".
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            if (result.equals("-")) {
                return null;
            }
            try {
                double input = Double.parseDouble(result);
                // For the range 1 to 50, typing "0" fails the first test but passes the second
                // test on 0 to 50, so it is accepted, while "60" fails both. For the range -12 to
                // 12, "-20" fails both tests and is rejected.
                if (isInRange(min, max, input) || isInRange(0, input < 0 ? Math.min(min, max) : Math.max(min, max), input))
                    return null;
            } catch (NumberFormatException nfe) {
                // Text such as "1-" or "." does not parse as a double, so the edit is rejected.
                return "";
            }
            return "";
        }

        /**
         * Inclusive at both ends and independent of bound order, so (0, -12, -5) and (-12, 0, -5)
         * both return true.
         */
        private boolean isInRange(double a, double b, double c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    //endregion

    //region update camera preferences views

    public void updatePreferenceSummaries(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                updatePreferenceSummaries(preferenceGroup.getPreference(i));
            }
        } else
            updatePreferenceSummary(preference);
    }

    /**
     * Besides setting a summary, this copies some values into Persistent_preferences, may switch
     * the view mode and always ends with applyLoadedSettings, so it has side effects beyond the
     * display.
     */
    public void updatePreferenceSummary(Preference preference) {
        if (preference == null)
            return;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Shows the label of the selected entry rather than the stored value.
            preference.setSummary(listPreference.getEntry());
        }

        if (preference instanceof EditTextPreference) {
            EditTextPreference pref = (EditTextPreference) preference;
            // A title containing this text gets a masked summary instead of the entered value.
            if (preference.getTitle().toString().contains("assword")) {
                preference.setSummary("******");
            } else {
                preference.setSummary(pref.getText());
            }
        }

        if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference pref = (MultiSelectListPreference) preference;
            // The selected values of a multi-select list are joined with ", " in the order the set
            // returns them.
            preference.setSummary(TextUtils.join(", ", pref.getValues()));
        }

        CameraContainer cameraContainer = CameraContainer.getInstance();
        if (preference.getKey() != null) {
            if (preference.getKey().equals("Exposure_Compensation_Type") || preference.getKey().equals("c2_exposure_compensation_type")) {
                if (cameraContainer.isCameraAvailable()) {
                    // The camera's range is appended after the list entry summary set above.
                    String feedback = "(Min = " + cameraContainer.getMinExposureCompensation() + ",  Max = " + cameraContainer.getMaxExposureCompensation()+ ")";
                    preference.setSummary(preference.getSummary() + "  " + feedback);
                }
			} else if (preference.getKey().equals("camera_zoom") || preference.getKey().equals("c2_camera_zoom")) {
				if (cameraContainer.isCameraAvailable()){
					String feedback = "Zoom (Min = " + (isCamera2Enabled() ? 1: 0) + ",  Max = " + cameraContainer.getMaxZoom() + ")";
					// Zoom limits go into the title, not the summary, so the entered value shown
					// as the summary stays visible.
					preference.setTitle(feedback);
				}
			} else if (preference.getKey().equals("ColorMatrix")) {
                preference.setSummary("Current matrix: " + colorMatrixContainer.getActiveColorMatrix().getName());
            } else if (preference.getKey().equals("test_mode_marker")) {
                preference.setSummary(getTestModeMarker());
            }

            // The preference for this key is expected to be a ListPreference. A non-empty value is
            // written to both files through setApplicationContext, and a null or empty value is
            // ignored.
            if (preference.getKey().equals("Application_Context")) {
                String contextId = ((ListPreference) preference).getValue();
                if (contextId != null && contextId.length() > 0) {
                    SettingsHelper.getInstance().setApplicationContext(contextId);
                }
            }

            // This check and the ones that follow copy the screen's value into
            // Persistent_preferences through the matching setter, so clearStaleSettings does not
            // lose it. Each cast assumes the preference type used for that key.
            if(preference.getKey().equals("settings_update_enabled")) {
                SettingsHelper.getInstance().setSettingsUpdateEnabled(((CheckBoxPreference) preference).isChecked());
            }

            if(preference.getKey().equals("show_notification_icon")) {
                SettingsHelper.getInstance().setShowNotificationIcon(((CheckBoxPreference) preference).isChecked());
            }

            if(preference.getKey().equals("brilanex_me_admin")) {
                SettingsHelper.getInstance().setBrilanexMeAdmin(((CheckBoxPreference) preference).isChecked());
            }

            if(preference.getKey().equals("temp_web_iad_url")) {
                SettingsHelper.getInstance().setTempWebIadUrl(((EditTextPreference)preference).getText());
            }

            if(preference.getKey().equals("gray_iad_buttons_enabled")) {
                SettingsHelper.getInstance().setGrayIadButtonsEnabled(((CheckBoxPreference) preference).isChecked());
            }

            if(preference.getKey().equals("show_recent_scans_hidden_buttons")) {
                SettingsHelper.getInstance().setShowRecentScansHiddenButtons(((CheckBoxPreference) preference).isChecked());
            }

            // The list value must be an exact enum name. The mode switches only when it differs
            // from the current one. An unknown value is logged and the list is reset to the
            // current mode's name.
            if(preference.getKey().equals("view_mode")) {
                String viewModeStr = ((ListPreference) preference).getValue();
                try {
                    ScannerViewMode viewMode = ScannerViewMode.valueOf(viewModeStr);
                    if (viewMode != getScannerViewMode())
                        setScannerViewMode(viewMode);
                } catch (Exception e) {
                    Log.error(logTag, "getScannerViewMode: ScannerViewMode." + viewModeStr + " doesn't exist", e);
                    ((ListPreference) preference).setValue(getScannerViewMode().name());
                }
            }

            // Re-reads through getEventsCollectorCustomUrl, which adds a scheme or deletes an
            // invalid value, and passes on only a valid, non-empty URL.
            if(preference.getKey().equals("events_collector_custom_url")) {
                String customUrl = SettingsHelper.getInstance().getEventsCollectorCustomUrl();
                if (customUrl != null && !customUrl.isEmpty())
                    EventsCollector.getInstance().setCustomUrl(customUrl);
            }

        }

        // Runs once for every leaf preference refreshed, so each call reloads the cached fields
        // from the main file.
        applyLoadedSettings();
    }

    //endregion

    public void  setOverrideValues(Map<String, ?> overrideValues) {
        // The copy constructor takes its own copy of the entries, so later changes to the caller's
        // map are not seen. A null map throws, and only String values take effect in the typed
        // getters.
        this.overrideValues = new HashMap<>(overrideValues);
    }

    /**
     * Sticky: once set, the flag stays true until applyLoadedSettings runs, even when a later
     * settings update fails.
     */
    public void refreshRestartFlag() {
        // The camera update is on the left side of the OR, so it runs on every call even when a
        // restart is already pending.
        restartRequired = CameraContainer.getInstance().updateCameraParamsFromSettings() || restartRequired;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * Dots are stripped before parsing, so a stored "4.4" becomes 44, which is then compared with
     * the SDK version code. Text that does not parse, or missing settings, is logged and reported
     * as valid.
     */
    public boolean isMinAndroidVersionValid() {
        boolean valid = true;
        try {
            valid = Integer.valueOf(String.valueOf(appSettings.MinAndroidValidVersion).replace(".", "").trim()) <= GlobalData.getInstance().getSdkVersionCode();
        } catch (Exception e) {
            Log.error(logTag, "", e);
        }
        return valid;
    }

    /**
     * Works the same way as isMinAndroidVersionValid but uses CurrentAndroidVersion. Any failure
     * is logged and reported as valid.
     */
    public boolean isCurrentAndroidVersionValid() {
        boolean valid = true;
        try {
            valid = Integer.valueOf(String.valueOf(appSettings.CurrentAndroidVersion).replace(".", "").trim()) <= GlobalData.getInstance().getSdkVersionCode();
        } catch (Exception e) {
            Log.error(logTag, "", e);
        }
        return valid;
    }
}
