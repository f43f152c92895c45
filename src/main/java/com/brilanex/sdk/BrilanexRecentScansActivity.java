/*
 * Public name for the recent scans list activity, adding no behavior of its own.
 */
package com.brilanex.sdk;

import com.brilanex.app_sdk.activities.RecentScansListActivity;

public class BrilanexRecentScansActivity extends RecentScansListActivity {

}
