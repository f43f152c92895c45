/*
 * Public name for the camera scan activity, with no members of its own.
 */
package com.brilanex.sdk;

import com.brilanex.app_sdk.activities.CameraScanActivity;

public class BrilanexScannerActivity extends CameraScanActivity {
}
