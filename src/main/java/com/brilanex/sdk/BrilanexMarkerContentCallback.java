/*
 * Callback receiving a marker's content string together with a JSON object of details.
 */
package com.brilanex.sdk;

import org.json.JSONObject;

public interface BrilanexMarkerContentCallback {
    void onMarkerContent(String markerContent, JSONObject details);
}
