/*
 * Hosts an ad viewer WebView with a back button, loading a server viewer URL for a WebAdRequest
 * and routing every navigation through handleUrl. handleUrl treats certain URLs as commands:
 * closing the activity, opening the scanner, opening an external link, or decoding a Base64 JSON
 * action that goes either to the ContentLoadListener or to an ActionSetActionHandler. The host
 * must be set with setActivityInterface before loadAd. The views are created in onFinishInflate,
 * so they exist only after inflation from XML. Requests for the marker content endpoint are
 * answered from the request's own contentJson instead of the network.
 */
package com.brilanex.app_sdk.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.api.client.util.Charsets;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.WebAdRequest;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.entity.ContentType;

public class ViewWebviewIad extends RelativeLayout {
    public String tag = getClass().getSimpleName();
    private View backButton;
    private ActionSetActionHandler actionHandler = new ActionSetActionHandler();

    private ActivityHost host;
    private WebView webView;
    private WebAdRequest adData;
    private ContentLoadListener listener;

    public ViewWebviewIad(Context context) {
        super(context);
    }

    public ViewWebviewIad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewWebviewIad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ViewWebviewIad(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after XML inflation and is the only place where backButton and webView are set.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        View v = inflate(getContext(), R.layout.view_webview_iad, null);
        addView(v);

        //controls
        backButton = v.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });

        webView = (WebView)v.findViewById(R.id.webview);
        setupWebViewSettings(webView);
    }

    /**
     * Forwards to the activity's back handling and does nothing without a host.
     */
    private void onBackClicked() {
        if (getActivity() != null) getActivity().onBackPressed();
    }

    /**
     * Keeps adData for later action and content handling; a null request loads about:blank.
     */
    public void loadAd(WebAdRequest adData) {
        this.adData = adData;

        if(adData != null) {
            String url = ServerUrls.getViewerUrl();
            // The debug flag is appended before formatting, so it becomes part of the format
            // string that receives the marker id, web ad token and custom ad label.
            if(SettingsHelper.getInstance().isGrayIadButtonsEnabled()) {
                url += "&debugMode=true";
            }
            url = String.format(url, adData.getMarkerId(), SettingsHelper.getInstance().getWebAdToken(), Brilanex.getInstance().customAdLabel);
            handleUrl(url);
        } else {
            handleUrl("about:blank");
        }
    }

    private void handleUrl(final String url) {
        // Without a host nothing is handled or loaded, including the initial ad URL.
        if(host == null) return;

        // The host and prefix checks use the lowercased copy, but the *_blank* and *hide-back*
        // markers are matched and stripped in the original URL. The first matching branch wins.
        String lowUrl = url.toLowerCase();

        if (lowUrl.contains("back-to-iad.com")) {
            getActivity().finish();
        } else if (lowUrl.contains("back-to-camera.com")) {
            Intent intent = new Intent(getActivity(), BrilanexScannerActivity.class);
            getActivity().startActivity(intent);
        } else if (url.contains("*_blank*")) {
            String stripUrl = url.replace("*_blank*", "");
            DialogFactory.getInstance().openExternalLink(getActivity(), stripUrl);
        } else if (lowUrl.startsWith("http://action.brilanex/")) {
            try {
                // The rest of the URL after the prefix is Base64 decoded, read as UTF-8 JSON and
                // parsed by Gson into a WebAdAction.
                String strActionObj = url.replace("http://action.brilanex/", "");
                byte[] data = Base64.decode(strActionObj, Base64.DEFAULT);
                String jsonStr = new String(data, "UTF-8");
                Log.debug(tag, "jsonStr: " + jsonStr);

                // Decoding failures reach the outer catch and parse or handling failures reach the
                // inner one. Both are only logged, and an action URL is never loaded into the
                // WebView.
                try {
                    WebAdAction action = WebHelper.getInstance().getGson().fromJson(jsonStr, WebAdAction.class);
                    Enums.ActionID actionID = Enums.ActionID.get(action.actionType);

                    // CONTENT_LOAD goes to the listener with the full action URL and is dropped
                    // when no listener is set. Every other action id goes to the action handler
                    // together with the host and the current ad.
                    if (actionID == Enums.ActionID.CONTENT_LOAD) {
                        if(listener != null)
                            listener.onContentLoad(adData, url);
                    } else {
                        actionHandler.handleAction(host, action, adData);
                    }
                } catch (Exception e) {
                    Log.error(tag, "", e);
                }

            } catch (Exception e) {
                Log.error(tag, "", e);
            }

        } else {
            // The marker hides the back button and is removed before loading; nothing in this
            // class shows the button again.
            if(url.contains("*hide-back*")) {
                backButton.setVisibility(View.INVISIBLE);
                webView.loadUrl(url.replace("*hide-back*", ""));
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private Activity getActivity() {
        return host == null ? null : host.getActivity();
    }

    private void setupWebViewSettings(WebView webView) {
        if(webView == null) return;

        // A transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(0x00000000);

        //forbidden elements
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handleUrl loads or handles every URL itself, so the WebView must not load it too.
                handleUrl(url);
                return true;
            }

            // On any SSL error the load is cancelled and the user sees a message dialog.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();

                String msg = host.getActivity().getString(R.string.notification_error_ssl_cert_invalid);
                Dialog dialog = DialogFactory.getInstance().createMessageDialog(host.getActivity(), msg, null);
                dialog.show();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Marker content requests are answered locally with adData.contentJson as UTF-8
                // application/json when it is set. All other requests take the default path.
                if(url.contains("rest/api/v1/content/marker") && adData.contentJson != null) {

                    byte[] data = adData.contentJson.getBytes(Charsets.UTF_8);
                    InputStream istr = new ByteArrayInputStream(data);
                    return new WebResourceResponse(ContentType.APPLICATION_JSON.getMimeType(), Charsets.UTF_8.displayName(), istr);
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        // JavaScript, DOM storage and file access are enabled for the viewer page.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(true);
            }
        }
        webSettings.setAllowFileAccess(true);

        // The app cache is kept in the application's cache directory.
        webSettings.setAppCachePath(GlobalData.getInstance().getContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP and HTTPS content is allowed in compatibility mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Must be called before loadAd, because handleUrl does nothing while the host is null.
     */
    public void setActivityInterface(ActivityHost host) {
        this.host = host;
    }

    public void setListener(ContentLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Receives CONTENT_LOAD actions with the current ad request and the action URL.
     */
    public interface ContentLoadListener {
        public void onContentLoad(WebAdRequest adData, String data);
    }
}
