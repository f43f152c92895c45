/*
 * Builds the host's single screen in code as a vertical column of three buttons, each running its
 * Runnable on click. Two of them start SDK activities with explicit intents. The third passes the
 * fixed marker text to Brilanex.performMarker, with this activity as context. ExampleHostStart
 * depends on this column being the content view's first child and holding only buttons.
 */
package com.brilanex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexRecentScansActivity;
import com.brilanex.sdk.BrilanexScannerActivity;

/**
 * The example host screen: opens the scanner, the recent scans, and performs the demo marker.
 */
public class HostActivity extends Activity {
    public static final String DEMO_MARKER = "33123456123";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button("Scan", new Runnable() {
            public void run() {
                startActivity(new Intent(HostActivity.this, BrilanexScannerActivity.class));
            }
        }));
        layout.addView(button("Recent scans", new Runnable() {
            public void run() {
                startActivity(new Intent(HostActivity.this, BrilanexRecentScansActivity.class));
            }
        }));
        layout.addView(button("Demo marker", new Runnable() {
            public void run() {
                Brilanex.performMarker(DEMO_MARKER, HostActivity.this);
            }
        }));
        setContentView(layout);
    }

    private Button button(String text, final Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // The clicked view is ignored, so one helper can wire any action to a button.
        button.setOnClickListener(v -> action.run());
        return button;
    }
}
