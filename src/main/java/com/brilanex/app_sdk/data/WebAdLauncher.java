/*
 * Logs a detection, then runs an AsyncTask. The task builds the marker API URL and fetches and
 * parses the page in the background, storing the results on the shared WebAdRequest; the decision
 * is then made on the main thread. An error or empty page is logged and ends the launch. Otherwise
 * the view is logged and the content type chooses the branch. The launching Activity is wrapped in
 * a minimal ActivityHost that the action handler receives.
 */
package com.brilanex.app_sdk.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.loggers.LogEventsCollector;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;

/**
 * Fetches a marker's web ad page, then either runs its immediate action or opens BrilanexAdActivity.
 */
public class WebAdLauncher {

    /**
     * The singleton holds no state; each launch creates its own task and host.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebAdLauncher instance = null;

    public static WebAdLauncher getInstance() {
        if (instance == null) {
            instance = new WebAdLauncher();
        }
        return instance;
    }

    public void launchWebAd(WebAdRequest request, Activity activity) {
        LogEventsCollector.getInstance().logDetectedMarker(request.getMarkerId(), null, null);
        // AsyncTask.execute must be called from the main thread, so launchWebAd must be as well.
        new WebAdTask(request, new SimpleActivityHost(activity)).execute();
    }

    /**
     * A bare host: root view, progress dialog and toast are null, isDead is always false, and
     * permission requests are granted at once. Action handlers reached through it must tolerate
     * these nulls.
     */
    private class SimpleActivityHost implements ActivityHost {

        private Activity activity;

        public SimpleActivityHost(Activity activity) {
            this.activity = activity;
        }

        @Override public Activity getActivity() {
            return activity;
        }

        @Override public ViewGroup getRootView() {
            return null;
        }

        @Override public Dialog getProgressDialog() {
            return null;
        }

        @Override public Toast getToast() {
            return null;
        }

        @Override public boolean isDead() {
            return false;
        }

        @Override
        public void requestPermission(String requestedPermission, ResultCallback<Boolean> callback) {
            if (callback != null) {
                callback.onResult(true, null);
            }
        }
    }

    private static class WebAdTask extends AsyncTask<Void, Void, Void> {

        /**
         * fetchUrl fills this object, and its content is then parsed.
         */
        private WebHelper.FetchResult response = new WebHelper.FetchResult();
        private WebAdRequest request;
        private ActivityHost host;

        public WebAdTask(WebAdRequest request, ActivityHost host) {
            this.request = request;
            this.host = host;
        }

        @Override
        protected Void doInBackground(Void... v) {

            LogEventsCollector.getInstance().logMarker(request.getMarkerId(), null, null, "ReplayMarker");

            // The URL template is filled in order with the marker ID, the web ad token and the
            // custom ad label.
            final String url = String.format(ServerUrls.getMarkerApiUrl(), request.getMarkerId(),
                                    SettingsHelper.getInstance().getWebAdToken(), Brilanex.getInstance().customAdLabel);
            try {
                WebHelper.getInstance().fetchUrl(response, url);
                // If fetching or parsing throws, the error is logged and webAdPage keeps its prior
                // value, which onPostExecute then checks.
                request.webAdPage = WebHelper.getInstance().getGson().fromJson(response.content, WebAdPage.class);
                request.contentJson = response.content;
            } catch (Throwable throwable) {
                Log.error("Brilanex", "WebAdTask doInBackground error", throwable);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            final WebAdPage webAdPage = request.webAdPage;

            // A page counts as failed when it is null, has no metadata, or has campaign, content
            // and campaign group names that all equal "Error", ignoring case. One name that
            // differs is enough to go on.
            if (webAdPage == null || webAdPage.metadata == null ||
                    ("Error".equalsIgnoreCase(webAdPage.metadata.campaignName) && "Error".equalsIgnoreCase(webAdPage.metadata.contentName)
                            && "Error".equalsIgnoreCase(webAdPage.metadata.campaignGroupName) )) {
                Log.error("Brilanex","webAdPag Error or empty webAdPage.metadata");
                LogEventsCollector.getInstance().logErrorMarker(request.getMarkerId());
                return;
            }

            // The view is logged only after the page passes the checks above.
            LogEventsCollector.getInstance().logViewContent(request);

            // The content type is compared ignoring case. A null type goes to the activity branch.
            if (webAdPage.metadata.contentType != null && webAdPage.metadata.contentType.equalsIgnoreCase("IMMEDIATE_ACTION")) {
                ActionSetActionHandler actionSetActionHandler = new ActionSetActionHandler();
                try{
                    // Only the first action of the first page runs. A missing pages or actions
                    // array throws inside the try and is logged.
                    if (webAdPage.pages[0].actions.length > 0) {
                        WebAdAction action = webAdPage.pages[0].actions[0];
                        actionSetActionHandler.handleAction(host, action, request);
                    }
                } catch (Throwable error){
                    Log.error("Brilanex","Failed to handle IMMEDIATE_ACTION", error);
                }
            }
            else {
                // Other content types open BrilanexAdActivity with the marker ID as the only extra.
                final Intent brilanexAdActivityIntent = new Intent(host.getActivity(), BrilanexAdActivity.class);
                brilanexAdActivityIntent.putExtra("markerId", request.getMarkerId());
                // Started from the Activity passed to launchWebAd, which the host wraps.
                host.getActivity().startActivity(brilanexAdActivityIntent);
            }

        }

    }
}
