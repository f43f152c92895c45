/*
 * Shows the URL passed in the intent extra "url" inside a WebView and routes every navigation,
 * including the first, through handleUrl. handleUrl chooses by marker: close the screen, open the
 * scanner, open an external link, decode and run an encoded action, or load the page itself,
 * optionally hiding the back button. Because the WebViewClient claims every link, pages load only
 * through the final branch of handleUrl. SSL errors cancel the load and show a message, and both
 * the back button and system back finish the activity.
 */
package com.brilanex.app_sdk.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.views.DialogFactory;
import com.brilanex.sdk.BrilanexScannerActivity;

public class WebViewActivity extends BaseActivity{
    private WebView webView;
    private View backButton;
    /**
     * Runs the actions decoded from action URLs, with this activity as their context.
     */
    private ActionSetActionHandler actionHandler = new ActionSetActionHandler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String url = getIntent().getStringExtra("url");
        // A missing URL, or one shorter than 5 characters, closes the screen before any layout is
        // inflated.
        if (url == null || url.length() < 5) {
            finish();
            return;
        }

        setContentView(R.layout.activity_webview);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.webview);

        setupWebView(webView);

        handleUrl(url);
    }

    private void handleUrl(String url) {
        // The order of checks matters: the first two checks and the action prefix test the
        // lower-cased URL, while the *_blank* and *hide-back* markers are matched case-sensitively
        // on the original.
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.contains("back-to-iad.com")) {
            finish();
        } else if (lowerUrl.contains("back-to-camera.com")) {
            // Starts the scanner on top of this screen without finishing it.
            Intent intent = new Intent(getActivity(),BrilanexScannerActivity.class);
            getActivity().startActivity(intent);
        } else if (url.contains("*_blank*")) {
            // A URL carrying the *_blank* marker is opened outside this WebView with the marker
            // removed.
            String newUrl = url.replace("*_blank*","");
            DialogFactory.getInstance().openExternalLink(getActivity(),newUrl);
        }         else if (lowerUrl.startsWith("http://action.brilanex/")) {
            try {
                // Everything after the prefix is Base64 text whose UTF-8 bytes are JSON for a
                // WebAdAction; decode and parse failures are both logged, and the URL is otherwise
                // ignored.
                byte[] dec = Base64.decode(url.replace("http://action.brilanex/", ""), Base64.DEFAULT);
                String jsonStr = new String(dec,"UTF-8");
                Log.debug(TAG, "jsonStr: " + jsonStr);
                try {
                    WebAdAction action = WebHelper.getInstance().getGson().fromJson(jsonStr,WebAdAction.class);
                    actionHandler.handleAction(getActivity(), action, null);
                }catch (Exception e){
                    Log.error(TAG,"",e);
                }
            } catch (Exception e) {
                Log.error(TAG,"",e);
            }
        }
        else {
            if (url.contains("*hide-back*")){
                // INVISIBLE hides the button but keeps its space in the layout; the marker is
                // stripped before the page loads.
                backButton.setVisibility(View.INVISIBLE);
                url = url.replace("*hide-back*","");
            }
            webView.loadUrl(url);
        }
    }

    @SuppressWarnings( { "deprecation", "null" }) @SuppressLint("NewApi")
    private void setupWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        // Transparent background.
        webView.setBackgroundColor(0x00000000);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                // Returning true stops the WebView from navigating on its own; handleUrl loads the
                // URL itself when it is an ordinary page.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load is cancelled rather than continued, and the user sees an error message
                // instead.
                handler.cancel();
                DialogFactory.getInstance().createMessageDialog(WebViewActivity.this.getContext(),
                        getString(R.string.notification_error_ssl_cert_invalid), null).show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
            @Override public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings settings = webView.getSettings();

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);


        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
            // From API 16, file URLs may not read other files or other origins; plain file access
            // stays on for every version.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
            }
        }
        settings.setAllowFileAccess(true);

        // The page cache lives in the app's cache directory and follows the default cache rules,
        // and DOM storage is on for scripts.
        settings.setAppCachePath(GlobalData.getInstance().getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
    }

    @Override public void onBackPressed() {
        // Back always closes the screen; it does not step back through the WebView history.
        try {
            finish();
        } catch (Exception e) {
            Log.error(TAG, "onBackPressed() error", e);
        }
    }
}
