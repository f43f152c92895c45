package com.brilanex.app_sdk.data;

/**
 * Application-wide values that come with the downloaded settings: the oldest version that may
 * still run and the current version ("1.2.3"). Stored as JSON like the other PreferencesObjects.
 */
public class ApplicationSettings extends PreferencesObject<ApplicationSettings> {
    private static final long serialVersionUID = 3811590521364719803L;

    public String MinAndroidValidVersion;
    public String CurrentAndroidVersion;

    @Override
    public void copy(ApplicationSettings src) {
        MinAndroidValidVersion = src == null ? null : src.MinAndroidValidVersion;
        CurrentAndroidVersion = src == null ? null : src.CurrentAndroidVersion;
    }
}
