package com.brilanex.app_sdk.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.brilanex.app_sdk.data.ApplicationSettings;
import com.brilanex.app_sdk.data.ConfigVersionsData;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;
import java.util.Map;

/**
 * Applies the device settings to "Brilanex_preferences". Online reads the device lab's list of
 * settings files (ConfigVersionsData), downloads the default file and the file that best matches
 * this device, keeps both, applies them (default first) and records what was applied. Offline
 * re-applies the kept files. OfflineThenOnline does both and reports the online result, or what
 * it applied from the kept files when the download fails. The callback always runs, on the main
 * thread: the applied file name, or null on failure.
 */
public class SettingsUpdaterAsyncTask extends AsyncTask<Void, Void, String> {
    public enum Mode {Online, Offline, OfflineThenOnline}

    private static final String LOG_TAG = "SettingsUpdaterAsyncTask";
    static final String CONFIG_URL = "https://content.devicelab.example/DeviceConfig/";
    static final String FILES_LIST = "configVersions.json";

    private final Mode mMode;
    private final ResultCallback<String> mCallback;
    private final SettingsHelper mSettings = SettingsHelper.getInstance();
    private final File mKeptDir = new File(GlobalData.getInstance().getContext().getFilesDir(), "device_settings");

    public SettingsUpdaterAsyncTask(Mode mode, ResultCallback<String> callback) {
        mMode = mode;
        mCallback = callback;
    }

    public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = mMode == Mode.Online ? null : applyKept();
        String downloaded = mMode == Mode.Offline ? null : downloadAndApply();
        return downloaded != null ? downloaded : result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mCallback != null) {
            mCallback.onResult(result, null);
        }
    }

    /**
     * "" when nothing was kept yet: the local defaults stay.
     */
    private String applyKept() {
        apply(new File(mKeptDir, "default.xml"));
        apply(new File(mKeptDir, "device.xml"));
        return mSettings.getFileName().equals("None") ? "" : mSettings.getFileName();
    }

    private String downloadAndApply() {
        try {
            WebHelper.FetchResult list = new WebHelper.FetchResult();
            WebHelper.getInstance().fetchUrl(list, ServerUrls.resolve(CONFIG_URL + FILES_LIST));
            ConfigVersionsData versions = WebHelper.getInstance().getGson().fromJson(list.content, ConfigVersionsData.class);
            String defaultFile = null, deviceFile = null;
            int bestScore = 0;
            for (String fileName : versions.filesList) {
                String name = FileTools.stripExtension(fileName);
                int score = matchScore(name);
                if (name.equalsIgnoreCase("default")) {
                    defaultFile = fileName;
                } else if (score > bestScore) {
                    bestScore = score;
                    deviceFile = fileName;
                }
            }
            if (defaultFile == null) {
                throw new Exception("No default settings file in " + FILES_LIST);
            }
            mKeptDir.mkdirs();
            download(defaultFile, new File(mKeptDir, "default.xml"));
            new File(mKeptDir, "device.xml").delete();
            if (deviceFile != null) {
                download(deviceFile, new File(mKeptDir, "device.xml"));
            }
            long now = System.currentTimeMillis();
            String applied = deviceFile != null ? deviceFile : defaultFile;
            mSettings.setDefaultSettingsTimestamp(now);
            mSettings.setDefaultFileName(defaultFile);
            mSettings.setTimestamp(now);
            mSettings.setFileName(applied);
            mSettings.setScore(bestScore);
            mSettings.setDeviceName(deviceFile != null ? FileTools.stripExtension(deviceFile) : Devices.getSimpleName());
            mSettings.setDownloadTime(now);
            applyKept();
            mSettings.setDeviceSettingsComments(deviceFile != null ? "Default settings and " + deviceFile : "Default settings only");
            ApplicationSettings appSettings = new ApplicationSettings();
            appSettings.MinAndroidValidVersion = versions.accountProperties.get("MinAndroidValidVersion");
            appSettings.CurrentAndroidVersion = versions.accountProperties.get("CurrentAndroidVersion");
            mSettings.setAppSettings(appSettings);
            mSettings.savePreferences(versions.accountProperties, "Persistent_preferences");
            return applied;
        } catch (Throwable e) {
            Log.error(LOG_TAG, "Settings download failed", e);
            return null;
        }
    }

    /**
     * Integer.MAX_VALUE when the name is this device's, the name's length when the device name
     * starts with it (the longest such name wins), otherwise 0.
     */
    static int matchScore(String name) {
        int score = 0;
        for (String device : new String[]{Devices.getName(), Devices.getSimpleName()}) {
            if (device.equalsIgnoreCase(name)) {
                return Integer.MAX_VALUE;
            }
            if (name.length() > 0 && device.toLowerCase().startsWith(name.toLowerCase())) {
                score = Math.max(score, name.length());
            }
        }
        return score;
    }

    private void download(String fileName, File target) throws Exception {
        if (!WebHelper.getInstance().downloadFile(ServerUrls.resolve(CONFIG_URL + fileName), target, false)) {
            throw new Exception("Failed to download " + fileName);
        }
    }

    /**
     * A SharedPreferences XML file is read by copying it into the shared_prefs folder and opening
     * it there, as the settings import does.
     */
    private void apply(File settingsFile) {
        if (!settingsFile.exists()) return;
        String tmpName = "tmp" + System.nanoTime() + "_device_settings";
        File tmpFile = new File(mSettings.getSharedPrefsDirectory(), tmpName + ".xml");
        if (FileTools.copyFile(settingsFile, tmpFile)) {
            Map<String, ?> all = GlobalData.getInstance().getContext().getSharedPreferences(tmpName, Context.MODE_PRIVATE).getAll();
            mSettings.savePreferences(all, "Brilanex_preferences");
            tmpFile.delete();
        }
    }
}
