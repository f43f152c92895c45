/*
 * Builds the SDK's server URLs from stored settings: the ad environment picks production, QA or
 * dev hosts, the content distribution preference picks a CMS or static host, and resolve()
 * rewrites a URL to go through the server override when one is set. Templates are returned with
 * their positional format placeholders unfilled. The settings object is taken once, when the class
 * loads.
 */
package com.brilanex.app_sdk.model;

import android.annotation.SuppressLint;

import com.brilanex.app_sdk.data.SettingsHelper;

public class ServerUrls {

    @SuppressLint("StaticFieldLeak")
    private static SettingsHelper settings = SettingsHelper.getInstance();

    public static String getAppMarkersUrl() {
        return resolve("https://content.example/%1$s/appMarkers.json");
    }
    public static String getMarkerContentUrl() {
        return resolve("https://content.example/%1$s/marker%2$s/markerContent.json");
    }


    public static String getMarkerApiUrl() {
        // Resolved after joining, so the override also applies to the environment's base URL.
        return resolve(getContentBaseUrl() + "/rest/api/v1/content/marker/%1$s?appKey=%2$s&customLabel=%3$s");
    }



    //region Content
    public static String getContentBaseUrl(){
        // Any environment value other than QA or DEV, including PROD, uses the distribution-based
        // production host.
        switch (settings.getBrilanexAdEnv()){
            case PROD:
                return getDistributionBaseUrl();
            case QA:
                return getQaBaseUrl();
            case DEV:
                return getDevBaseUrl();
            default:
                return getDistributionBaseUrl();
        }
    }

    public static String getStaticBaseUrl(){
        // Unlike the other URL getters here, this result is not passed through resolve().
        if (settings.getBrilanexAdEnv() == SettingsHelper.BrilanexAdEnv.PROD){
            return "https://static.example";
        } else{
            return "https://cdn-qa.example";
        }
    }


    private static String getDistributionBaseUrl(){
        // The preference defaults to DIRECT and is compared case-insensitively; any other value
        // selects the static host.
        String distribution = settings.getPersistentPreferences().getString("contentDistribution", SettingsHelper.ContentDistribution.DIRECT.getValue());
        if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(distribution)){
            return "https://cms.example";
        } else{
            return "https://static.example";
        }
    }

    private static String getQaBaseUrl(){
        String distribution = settings.getPersistentPreferences().getString("contentDistribution", SettingsHelper.ContentDistribution.DIRECT.getValue());
        if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(distribution)){
            return "https://cms-qa.example";
        } else{
            return "https://cdn-qa.example";
        }
    }

    private static String getDevBaseUrl(){
        String distribution = settings.getPersistentPreferences().getString("contentDistribution", SettingsHelper.ContentDistribution.DIRECT.getValue());
        if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(distribution)){
            return "https://cms-dev.example";
        } else{
            return "https://cms-dev.example";
        }
    }
    //endregion

    //region Viewer
    public static String getViewerUrl() {
        if (settings.getBrilanexAdEnv() == SettingsHelper.BrilanexAdEnv.PROD){
            return resolve("https://static.example/viewer/index.html#/%1$s?appKey=%2$s&sdk-viewer=true&customLabel=%3$s");
        } else{
            return resolve("https://cdn-qa.example/viewer/index.html#/%1$s?appKey=%2$s&sdk-viewer=true&customLabel=%3$s");
        }
    }
    //endregion


    /**
     * Events Urls
     */
    //region
    public static String getEventsUrl() {
        if (settings.getBrilanexAdEnv() == SettingsHelper.BrilanexAdEnv.PROD) {
            return resolve("https://events.example/v1/events-collection");
        } else {
            return resolve("https://events-qa.example/v1/events-collection");
        }
    }
    //endregion

    /**
     * With the server override setting ("127.0.0.1:8080"), "https://cms.example/x" becomes
     * "http://127.0.0.1:8080/cms.example/x", so one stand-in server answers for every host.
     */
    public static String resolve(String url) {
        String override = settings.getServerOverride();
        // Requires a non-null override. The anchored pattern replaces just the leading http or
        // https scheme, so an http URL is rewritten too and one without a scheme is left as is.
        return override.isEmpty() ? url : url.replaceFirst("^https?://", "http://" + override + "/");
    }

    /**
     * The device lab's FTP server; with the server override, the stand-in's FTP port (port + 1).
     */
    public static FtpHelper getDeviceLabFtp() {
        String override = settings.getServerOverride();
        if (override.isEmpty()) {
            // Without an override, port -1 means the default FTP port; the empty username is
            // non-null, so connect() still logs in.
            return new FtpHelper("ftp1.devicelab.example", "", "");
        }
        // The override must be host:port; one ending in :8080 gives FTP port 8081, while a value
        // without a colon throws at hostPort[1].
        String[] hostPort = override.split(":");
        return new FtpHelper(hostPort[0], Integer.parseInt(hostPort[1]) + 1, "", "");
    }
}
