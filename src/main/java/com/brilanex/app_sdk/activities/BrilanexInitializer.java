package com.brilanex.app_sdk.activities;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexInitCallback;
import com.brilanex.sdk.BrilanexMarkerContentCallback;
import com.brilanex.sdk.BrilanexScannerCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import metrics.collection.infra.EventsClient;
import metrics.collection.infra.EventsCollector;

/**
 * Sets the SDK up for Brilanex.init and holds what the host configures: the callbacks, the
 * overlay view, the custom ad label, the user info and the app user id.
 */
public class BrilanexInitializer {
    public View overlayView;
    /**
     * Never null: LogEventsCollector splits it into the events' tags.
     */
    public String customAdLabel = "";
    public Map<String, ?> userInfo;
    public String appUserId;
    public boolean isDefaultScannerCallback = true;

    private final BrilanexScannerCallback defaultScannerCallback = new BrilanexScannerCallback() {
        @Override
        public void onMarkerDetect(String markerText, String params, String analysis) {
        }
    };
    private BrilanexScannerCallback scannerCallback = defaultScannerCallback;
    private BrilanexMarkerContentCallback markerContentCallback;
    private BrilanexInitCallback initCallback;
    private boolean loadPending;

    /**
     * On the main thread, in the order each part needs: GlobalData (the handler), WebHelper
     * (Gson), SettingsHelper before ServerUrls is first touched, the image loader and its disk
     * cache, the media cache, the events collector; the CMS data load starts on the next main-loop
     * turn and its outcome reaches the callback through onDataLoaded.
     */
    protected void initInitializer(Application app, String appToken, BrilanexInitCallback callback) {
        initCallback = callback;
        GlobalData.init(app);
        WebHelper.initialize(app);
        SettingsHelper settings = SettingsHelper.getInstance();
        settings.setWebAdToken(appToken);
        settings.setApplicationToken(appToken);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        HttpProxyCacheServer.getInstance();
        EventsCollector.getInstance().setCustomUrl(settings.getEventsCollectorCustomUrl());
        EventsClient.getInstance().register(app);
        String savedTags = app.getSharedPreferences(app.getString(R.string.custom_tags_preferences), Context.MODE_PRIVATE)
                .getString("customTags", null);
        if (savedTags != null) {
            Brilanex.setCustomAdLabel(savedTags);
        }
        Map<String, ?> savedUserInfo = app.getSharedPreferences(app.getString(R.string.user_info_preferences), Context.MODE_PRIVATE)
                .getAll();
        if (!savedUserInfo.isEmpty()) {
            Brilanex.setUserInfo(savedUserInfo);
        }
        loadPending = true;
        // Posted, so that scanner params the host sets right after init apply to the load.
        GlobalData.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                DataManager.getInstance().checkServerForDataUpdate(true);
            }
        });
    }

    /**
     * Called by DataManager when a load ends: the first one after init reports success or the
     * error message.
     */
    public void onDataLoaded(String errorMessage) {
        if (!loadPending || initCallback == null) return;
        loadPending = false;
        if (errorMessage == null) {
            initCallback.onBrilanexAppLoadSuccess();
        } else {
            initCallback.onBrilanexAppLoadFailed(errorMessage);
        }
    }

    /**
     * Read by the scanner from "showPoweredByBrilanex".
     */
    public void setBrilanexLogoVisibility(boolean visible) {
        SettingsHelper.getInstance().getPersistentPreferences().edit().putBoolean("showPoweredByBrilanex", visible).apply();
    }

    /**
     * Reports the string to the init callback's brilanexError.
     */
    public void raiseError(int stringResId, boolean fatal) {
        if (initCallback != null) {
            initCallback.brilanexError(new Error(GlobalData.getInstance().getString(stringResId)));
        }
    }

    public BrilanexScannerCallback getBrilanexScannerCallback() {
        return scannerCallback;
    }

    /**
     * null restores the default callback, which lets the scanner handle codes itself.
     */
    public void setBrilanexScannerCallback(BrilanexScannerCallback callback) {
        scannerCallback = callback != null ? callback : defaultScannerCallback;
        isDefaultScannerCallback = scannerCallback == defaultScannerCallback;
    }

    public BrilanexMarkerContentCallback getBrilanexMarkerContentCallback() {
        return markerContentCallback;
    }

    public void setBrilanexMarkerContentCallback(BrilanexMarkerContentCallback callback) {
        markerContentCallback = callback;
    }

    public String getAppUserId() {
        return appUserId;
    }
}
