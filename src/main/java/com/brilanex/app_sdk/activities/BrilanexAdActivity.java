/*
 * Shows a web ad screen: it inflates the ad layout, builds a WebAdRequest whose marker id comes
 * from the launching intent's "markerId" extra, and passes that request to the layout's
 * ViewWebviewIad, which also gets this activity as its interface.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.WebAdRequest;
import com.brilanex.app_sdk.views.ViewWebviewIad;

public class BrilanexAdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brilanex_ad);
        WebAdRequest request = new WebAdRequest();
        Intent intent = getIntent();
        request.markerId =  intent.getStringExtra("markerId");

        ViewWebviewIad adView = (ViewWebviewIad) findViewById(R.id.brilanexAd);
        adView.setActivityInterface(this);
        adView.loadAd(request);
    }

}
