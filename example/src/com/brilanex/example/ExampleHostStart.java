package com.brilanex.example;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilanex.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the stand-in server and the example host app under Robolectric, and
 * prints the load callback, the host's first screen and what each of its buttons opens.
 * Run with: mvn -q test -Dtest=ExampleHostStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHostStart {

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the address is used after this; it reaches ExampleApplication through the system
        // property.
        StandInServer server = new StandInServer();
        System.setProperty("brilanex.server", server.address());
        System.out.println("Stand-in server on " + server.address() + " (FTP on the next port)");
    }

    @Test
    public void start() throws Exception {
        // At most 1000 turns of about 20 ms each, roughly 20 seconds. The CMS load is posted to
        // the main handler, so idling the looper is what runs it; the loop stops as soon as any
        // callback line is logged.
        for (int i = 0; i < 1000 && ExampleApplication.log.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Load callback: " + ExampleApplication.log);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The content frame's first child is the LinearLayout that HostActivity sets. The casts
        // below hold because onCreate adds only buttons to it.
        ViewGroup screen = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("First screen:");
        for (int i = 0; i < screen.getChildCount(); i++) {
            Button button = (Button) screen.getChildAt(i);
            button.performClick();
            Intent opened = null;
            // getNextStartedActivity removes the intent it returns, so each button sees only what
            // it started itself. After 500 tries (about 10 seconds) the button is reported as
            // opening "nothing".
            for (int wait = 0; wait < 500 && opened == null; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                opened = shadowOf(host).getNextStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("  [" + button.getText() + "] opens "
                    + (opened == null ? "nothing" : opened.getComponent().getClassName() + " " + opened.getExtras()));
        }
    }
}
