/*
 * start clears the SDK's static singletons, pauses Robolectric's choreographer and runs
 * Brilanex.init with a callback that records each outcome in callbacks. It then points ServerUrls
 * at the current settings helper and sends the SDK to the test server's address. reset does the
 * clearing by reflection over a fixed list of class names, plus the events client's attached flag
 * and the image loader. await lets tests wait for background work by advancing the main looper's
 * clock in steps, while field and setStatic reach private members.
 */
package com.brilanex.sdk;

import android.os.Looper;

import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.standin.StandInServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way a host does, against the stand-in server, with the SDK's singletons
 * cleared first (Robolectric keeps static state between tests).
 */
public class SdkTestSupport {
    public static final String TOKEN = "demo-app-token";
    /**
     * Each entry is "success", "failed: " plus a message, or "error: " plus a message;
     * StartedSdkTest waits for the first one.
     */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each name is loaded with Class.forName, so a renamed class makes reset throw
     * ClassNotFoundException.
     */
    private static final String[] SINGLETONS = {"com.brilanex.sdk.Brilanex", "com.brilanex.app_sdk.data.GlobalData",
            "com.brilanex.app_sdk.data.SettingsHelper", "com.brilanex.app_sdk.model.WebHelper",
            "com.brilanex.app_sdk.data.DataManager", "com.brilanex.app_sdk.data.RecentScansContainer",
            "com.brilanex.app_sdk.data.WebAdLauncher", "com.brilanex.app_sdk.loggers.LogEventsCollector",
            "com.brilanex.app_sdk.utils.MotionDetector", "com.brilanex.app_sdk.utils.SensorOrientationChecker",
            "com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer", "com.brilanex.app_sdk.utils.BarcodeAnalyzer",
            "com.brilanex.app_sdk.utils.AudioController", "com.brilanex.analyzer.camera.CameraContainer",
            "com.brilanex.analyzer.camera.Camera1Container", "com.brilanex.analyzer.camera.Camera2Container",
            "com.brilanex.app_sdk.activities.ForegroundTracker"};

    /** Brilanex.init with the stand-in's address in the scanner params, as the example host does. */
    public void start(StandInServer server, String token) throws Exception {
        reset();
        // Frames wait for the clock, so the scanner's endless blink runs 100 ms a step as on a device.
        ShadowChoreographer.setPaused(true);
        Brilanex.init(RuntimeEnvironment.getApplication(), token, new BrilanexInitCallback() {
            @Override
            public void onBrilanexAppLoadSuccess() {
                callbacks.add("success");
            }

            @Override
            public void onBrilanexAppLoadFailed(String message) {
                callbacks.add("failed: " + message);
            }

            @Override
            public void brilanexError(Error e) {
                callbacks.add("error: " + e.getMessage());
            }
        });
        // ServerUrls is not in SINGLETONS, so its static settings field is set by hand to the
        // helper current after init rather than one from an earlier test.
        setStatic(ServerUrls.class, "settings", SettingsHelper.getInstance());
        // Set after init; the server_override entry carries the test server's address.
        Brilanex.setScannerParams(Collections.singletonMap("server_override", server.address()));
    }

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only static, non-final, non-primitive fields whose declared type is the class or
                // a supertype of it are nulled: a static Brilanex field in Brilanex is cleared,
                // while a static String or a final constant is kept.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType().isAssignableFrom(type)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field attached = Class.forName("metrics.collection.infra.EventsClient").getDeclaredField("attached");
        attached.setAccessible(true);
        // Reset on the current instance, so the client reads as not attached when the next start
        // runs.
        attached.set(metrics.collection.infra.EventsClient.getInstance(), false);
        // Destroyed so the next start finds the loader uninitialised and can configure it again.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** A browser on the device that opens the URL. */
    public static void installBrowser(android.content.Context context, String url) {
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only an ACTION_VIEW intent with exactly this URI resolves to the browser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)), browser);
    }

    /** A field's value, declared in the object's class or a superclass. */
    public static Object field(Object target, String name) throws Exception {
        // Climbs up to Object, so a private field declared in a superclass is found; when both
        // declare the name, the subclass's field wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Only the class's own declared fields are searched; unlike field, there is no superclass
        // search.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds, for up to 20 s of
     * background work.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        // The 20 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the main looper's clock by 100 ms and runs whatever falls due, such as the
            // paused choreographer's frames.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            T value = condition.call();
            // Returns the first value that is non-null and not false; at the deadline it returns
            // the last value even if null or false, so callers must assert on it.
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > end) return value;
            // The real sleep gives background threads time to post their results to the looper.
            Thread.sleep(20);
        }
    }
}
