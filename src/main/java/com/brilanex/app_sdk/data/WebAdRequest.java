/*
 * Carries one web ad launch's inputs and the fetched page with its raw JSON. The marker ID is
 * resolved lazily from markerInfo and kept.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.analyzer.AnalysisResult;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;

public class WebAdRequest {
    public AnalysisResult analysis;
    public MarkerInfo markerInfo;
    public WebAdPage webAdPage;
    public String markerId;
    public String contentJson;

    public String getMarkerId() {
        // An explicit markerId wins. Otherwise the first call copies the code ID, and the value
        // stays null if both are null.
        if (markerId == null && markerInfo != null) {
            markerId = markerInfo.getCodeId();
        }
        return markerId;
    }
}
