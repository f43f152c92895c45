package com.brilanex.example;

import android.app.Application;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexInitCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example host app: starts the SDK with its app token and points it at the server given by
 * the system property "brilanex.server" (host:port of the stand-in; unset, the SDK's own hosts).
 */
public class ExampleApplication extends Application {
    public static final String APP_TOKEN = "demo-app-token";
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onCreate() {
        super.onCreate();
        Brilanex.init(this, APP_TOKEN, new BrilanexInitCallback() {
            @Override
            public void onBrilanexAppLoadSuccess() {
                log.add("onBrilanexAppLoadSuccess");
            }

            @Override
            public void onBrilanexAppLoadFailed(String message) {
                log.add("onBrilanexAppLoadFailed: " + message);
            }

            @Override
            public void brilanexError(Error e) {
                log.add("brilanexError: " + e.getMessage());
            }
        });
        String server = System.getProperty("brilanex.server");
        if (server != null) {
            Brilanex.setScannerParams(Collections.singletonMap("server_override", server));
        }
    }
}
