/*
 * Callback receiving a detected marker's text with its params and analysis strings.
 */
package com.brilanex.sdk;

public interface BrilanexScannerCallback {
    void onMarkerDetect(String markerText, String params, String analysis);
}
