/*
 * Static entry point that keeps one Brilanex instance and forwards settings to it or to other SDK
 * singletons. init must run first: getInstance and setBrilanexLogoVisible throw until it has, and
 * the other instance setters write fields inherited from BrilanexInitializer on mInstance.
 * setScannerParams and performMarker never touch mInstance and go to SettingsHelper and
 * WebAdLauncher instead.
 */
package com.brilanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;

import com.brilanex.app_sdk.activities.BrilanexInitializer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.WebAdLauncher;
import com.brilanex.app_sdk.data.WebAdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class Brilanex extends BrilanexInitializer {

    private static Brilanex mInstance;

    public static Brilanex getInstance() {
        if (mInstance == null)
            throw new RuntimeException("Brilanex is not initialized.\nPlease run Brilanex.init(Application application,int appID,String appToken,BrilanexInitCallback callback) first");
        return mInstance;
    }

    /**
     * Later calls reuse the instance and rerun initialization. Each call makes the logo visible
     * again, overriding an earlier setBrilanexLogoVisible(false).
     */
    public static void init(Application app, String appToken, BrilanexInitCallback callback) {
        if (mInstance == null)
            mInstance = new Brilanex();
        mInstance.initInitializer(app, appToken, callback);
        mInstance.setBrilanexLogoVisibility(true);
    }

    public static void setOverlayView(View overlayView) {
        mInstance.overlayView = overlayView;
    }

    public static void setCustomAdLabel(String customAdLabel) {
        // Labels are split on commas, trimmed and sorted case-insensitively, so " b, A ,c" is
        // stored as "A,b,c"; String.split drops trailing empty entries but keeps inner ones, so
        // "a,,b" becomes ",a,b".
        ArrayList<String> list = new ArrayList<>(Arrays.asList(customAdLabel.split(",")));
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.get(i).trim());
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        mInstance.customAdLabel = TextUtils.join(",", list);
    }

    public static void setBrilanexLogoVisible(boolean isBrilanexLogoVisible) {
        if (mInstance == null)
            throw new RuntimeException("Brilanex is not initialized.\nPlease run Brilanex.init(Application application,int appID,String appToken,BrilanexInitCallback callback) first");
        mInstance.setBrilanexLogoVisibility(isBrilanexLogoVisible);
    }

    public static void setUserInfo(Map<String, ?> userInfo) {
        // Stores the map reference itself, so later changes made by the caller are seen through
        // the instance.
        mInstance.userInfo = userInfo;
    }

    public static void setAppUserId(String appUserId) {
        mInstance.appUserId = appUserId;
    }

    public static void setScannerParams(Map<String, ?> params) {
        SettingsHelper.getInstance().setOverrideValues(params);
    }

    public static void performMarker(String markerId, Activity activity) {
        // The request carries only markerId and is handed, with the activity, to the shared
        // WebAdLauncher.
        WebAdRequest r = new WebAdRequest();
        r.markerId = markerId;
        WebAdLauncher.getInstance().launchWebAd(r, activity);
    }
}
