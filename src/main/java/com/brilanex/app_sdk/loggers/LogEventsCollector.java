/*
 * Builds analytics events and reports them through MetricsCollector. Each public log method fills
 * a map with its own fields and passes it to logEvent, which adds app, account, environment and
 * version fields plus optional user tags and properties, converts the map to a JSONObject and
 * reports it under the event name. logViewContent and logAdAction report only outside the native
 * environment, while the marker and scanner events report in either. The collector is a lazily
 * created singleton that holds the SettingsHelper instance taken when it is built.
 */
package com.brilanex.app_sdk.loggers;

import android.os.Build;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.WebAdRequest;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.sdk.Brilanex;

import java.util.HashMap;
import java.util.Map;

import metrics.collection.infra.MetricsCollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEventsCollector {
    private static LogEventsCollector instance;

    /**
     * Created on the first call and reused by every later one.
     */
    public static LogEventsCollector getInstance() {
        if (instance == null) {
            instance = new LogEventsCollector();
        }

        return instance;
    }

    /**
     * Captured once at construction; most environment checks below read this instance.
     */
    private SettingsHelper settings = SettingsHelper.getInstance();


    private LogEventsCollector() {
    }

    /**
     * A null key or map reports nothing. The caller's map is modified in place, and the shared
     * fields put here replace any caller entries with the same names.
     */
    public void logEvent(String key, Map<String, Object> map) {
        if (key == null || map == null) {
            return;
        }

        map.put("appAccountUuid", getAccountUuid());
        map.put("AppKey", getAppKey());
        map.put("AppStoreID", GlobalData.getInstance().getContext().getPackageName());
        map.put("Event_name", key);
        // Outside the native environment the configured ad environment's name is sent; otherwise a
        // fixed label is sent.
        map.put("Environment", settings.isNotNativeEnv() ? settings.getBrilanexAdEnv().getName() : "S3");
        map.put("SdkVersion", GlobalData.getInstance().getSdkVersionName());
        map.put("AppVersion", GlobalData.getInstance().getAppVersionName());
        map.put("AppBuild", GlobalData.getInstance().getAppVersionCode());

        // On API 19 and above, customAdLabel is split on commas into a JSON array, e.g. "a,b"
        // gives ["a","b"]. A JSONException stops the rest of this block, but the event is still
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String[] customTags = Brilanex.getInstance().customAdLabel.split(",");
                map.put("customTags", new JSONArray(customTags));
                map.put("appUserId", Brilanex.getInstance().getAppUserId());

                // customProperties is added only when userInfo is set.
                if (Brilanex.getInstance().userInfo != null) {
                    map.put("customProperties", new JSONObject(Brilanex.getInstance().userInfo));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        // Fields are copied one at a time, so a value that JSONObject rejects is logged and
        // dropped without losing the rest of the event.
        for (String fieldKey : map.keySet()) {
            try {
                jsonObject.put(fieldKey, map.get(fieldKey));
            } catch (Exception e) {
                Log.error("LogEventsCollector", "Error creating data for LogEventsCollector, name=\"" + key + "\"  key=\""+ fieldKey + "\"  value=\"" + map.get(fieldKey) + "\"", e);
            }
        }

        MetricsCollector.getInstance().report(key, jsonObject);
    }

    /**
     * Reports ErrorMarkerContent in any environment. MarkerValue is left out when null or empty,
     * so the event may carry only the shared fields; exceptions are logged, not thrown.
     */
    public void logErrorMarker(String markerValue){
        final String eventName = "ErrorMarkerContent";
        try {
            Map<String, Object> eventData = new HashMap<>();

            if (markerValue != null && !markerValue.isEmpty()) {
                eventData.put("MarkerValue", markerValue);
            }

            logEvent(eventName, eventData);
        }
        catch (Exception e) {
            Log.error("LogEventsCollector","Error in LogEventsCollector." + eventName,e);
        }
    }

    /**
     * Shortcut for logMarker under the DetectedMarker event name.
     */
    public void logDetectedMarker(String markerValue, String markerName, Boolean isValid){
        logMarker(markerValue, markerName, isValid, "DetectedMarker");
    }

    /**
     * isValid becomes "Yes" or "No" and is omitted when null; MarkerName is put even when it is
     * null.
     */
    public void logMarker(String markerValue, String markerName, Boolean isValid, String eventName) {
        try {
            Map<String, Object> eventData = new HashMap<>();

            if (markerValue != null && !markerValue.isEmpty()) {
                eventData.put("MarkerValue", markerValue);
            }
            eventData.put("MarkerName", markerName);
            if (isValid != null) {
                eventData.put("IsValidMarker", isValid ? "Yes" : "No");
            }

            logEvent(eventName, eventData);
        }
        catch (Exception e) {
            Log.error("LogEventsCollector","Error in LogEventsCollector." + eventName,e);
        }
    }

    /**
     * Reports only outside the native environment. Campaign metadata is added only when both the
     * page and its metadata exist, and the load time only when analysis is present.
     */
    public void logViewContent(WebAdRequest webAdRequest) {
        final String eventName = "ViewContent";
        if (!isEnabled()) {
            return;
        }

        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("MarkerValue", webAdRequest.getMarkerId());

            if (webAdRequest.webAdPage != null && webAdRequest.webAdPage.metadata != null) {
                WebAdPage.MetaData metaData = webAdRequest.webAdPage.metadata;

                eventData.put("accountName", metaData.accountName);
                eventData.put("accountUuid", metaData.accountUuid);
                eventData.put("campaignGroupUuid", metaData.campaignGroupUuid);
                eventData.put("campaignGroupName", metaData.campaignGroupName);
                eventData.put("campaignUuid", metaData.campaignUuid);
                eventData.put("campaignName", metaData.campaignName);
                eventData.put("contentType", metaData.contentType);
                eventData.put("contentUuid", metaData.contentUuid);
                eventData.put("contentName", metaData.contentName);
            }

            if (webAdRequest.analysis != null) {
                eventData.put("BrilanexAdLoadTime", webAdRequest.analysis.getElapsedTime());
            }

            logEvent(eventName, eventData);
        }
        catch (Exception e) {
            Log.error("LogEventsCollector","Error in LogEventsCollector." + eventName,e);
        }
    }

    /**
     * Uses the same gating and metadata as logViewContent, plus the action's type and its params
     * as a nested JSON object; a null action sends only the marker and metadata.
     */
    public void logAdAction(WebAdRequest webAdRequest, WebAdAction action) {
        if (!isEnabled()) {
            return;
        }

        final String eventName = "BrilanexAdAction";

        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("MarkerValue", webAdRequest.getMarkerId());

            if (webAdRequest.webAdPage != null && webAdRequest.webAdPage.metadata != null) {
                WebAdPage.MetaData metaData = webAdRequest.webAdPage.metadata;

                eventData.put("accountName", metaData.accountName);
                eventData.put("accountUuid", metaData.accountUuid);
                eventData.put("campaignGroupUuid", metaData.campaignGroupUuid);
                eventData.put("campaignGroupName", metaData.campaignGroupName);
                eventData.put("campaignUuid", metaData.campaignUuid);
                eventData.put("campaignName", metaData.campaignName);
                eventData.put("contentType", metaData.contentType);
                eventData.put("contentUuid", metaData.contentUuid);
                eventData.put("contentName", metaData.contentName);
            }

            if (action != null) {

                eventData.put("ActionType", action.actionType);

                if (action.params != null) {
                    JSONObject paramsJson = new JSONObject(action.params);
                    eventData.put("Parameters", paramsJson);
                }
            }

            logEvent(eventName, eventData);
        }
        catch (Exception e) {
            Log.error("LogEventsCollector","Error in LogEventsCollector." + eventName,e);
        }
    }

    /**
     * Enabled means not the native environment; logEvent applies the same test to choose the app
     * key, account UUID and Environment value.
     */
    private boolean isEnabled() {
        return settings.isNotNativeEnv();
    }

    /**
     * Reports loadScanner carrying only the shared fields that logEvent adds.
     */
    public void logScannerLoaded() {
        final String eventName = "loadScanner";
        try {
            logEvent(eventName, new HashMap<String, Object>());
        }
        catch (Exception e) {
            Log.error("LogEventsCollector","Error in LogEventsCollector." + eventName,e);
        }
    }

    /**
     * Outside the native environment the web ad token serves as AppKey; otherwise the string from
     * SettingsHelper's getApplicationContext() is used.
     */
    private String getAppKey() {
        if (settings.isNotNativeEnv()) {
            return settings.getWebAdToken();
        }
        else {
            return SettingsHelper.getInstance().getApplicationContext();
        }
    }

    /**
     * Reads the stored account_uuid and falls back to "not-resolved"; in the native environment
     * the value is null.
     */
    private String getAccountUuid() {
        if (settings.isNotNativeEnv()) {
            return settings.getPersistentPreferences().getString("account_uuid", "not-resolved");
        }
        else {
            return null;
        }
    }

}
