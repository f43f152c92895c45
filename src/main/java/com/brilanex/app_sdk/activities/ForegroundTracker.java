/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks and tells weakly
 * held listeners about each transition. install registers one process-wide instance with the
 * Application, and getInstance installs it lazily. Start or resume marks the app as foreground and
 * notifies once per transition; stop reports background at once, and pause schedules the same
 * check two seconds later. Background is reported only for the most recently started activity, and
 * never while it is changing configuration.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.brilanex.app_sdk.loggers.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public final static String TAG = ForegroundTracker.class.getName();

    /**
     * Copy-on-write storage lets listeners unregister during a dispatch; each returned Unregistrar
     * removes its own reference.
     */
    private static class ListenerRegistry {

        private List<WeakReference<ForegroundListener>> listeners = new CopyOnWriteArrayList<>();

        public Unregistrar addListener(ForegroundListener listener) {
            final WeakReference<ForegroundListener> ref = new WeakReference<>(listener);
            listeners.add(ref);
            return new Unregistrar() {
                @Override
                public void remove() {
                    listeners.remove(ref);
                }
            };
        }

        /**
         * A listener that throws is logged and the rest are still notified; references whose
         * listener was collected are removed after the loop.
         */
        public void dispatch(Notifier notifier) {
            List<WeakReference<ForegroundListener>> toBeRemoved = new CopyOnWriteArrayList<>();
            for (WeakReference<ForegroundListener> ref : listeners) {
                try {
                    ForegroundListener listener = ref.get();
                    if (listener != null) {
                        notifier.notifyListener(listener);
                    } else {
                        toBeRemoved.add(ref);
                    }
                } catch (Exception exc) {
                    Log.error(TAG, "Listener threw exception!", exc);
                }
            }
            listeners.removeAll(toBeRemoved);
        }
    }

    private static Notifier startedNotifier = new Notifier() {
        @Override
        public void notifyListener(ForegroundListener listener) {
            listener.onForeground();
        }
    };

    private static Notifier stoppedNotifier = new Notifier() {
        @Override
        public void notifyListener(ForegroundListener listener) {
            listener.onBackground();
        }
    };

    private boolean isForeground;
    private Activity currentActivity;
    private ListenerRegistry listeners = new ListenerRegistry();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so install needs a
     * looper thread.
     */
    private Handler handler = new Handler();
    /**
     * Only the most recently posted pause check is tracked for cancellation.
     */
    private Runnable pendingCheck;

    private static ForegroundTracker instance;

    public static ForegroundTracker install(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundTracker getInstance(Application application) {
        if (instance == null) {
            install(application);
        }
        return instance;
    }

    public interface ForegroundListener {

        void onForeground();

        void onBackground();
    }

    public interface Unregistrar {

        void remove();
    }

    public Unregistrar addListener(ForegroundListener listener) {
        return listeners.addListener(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // unused
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // unused
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume without a stop (the pause was only partial) cancels or undoes the background
        // report, as a start does.
        onActivityStarted(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            final WeakReference<Activity> ref = new WeakReference<>(activity);
            // If no activity starts or resumes within two seconds, the paused activity is checked;
            // the weak reference lets it be collected, and a collected activity yields no report.
            handler.postDelayed(pendingCheck = new Runnable() {
                @Override
                public void run() {
                    notifyBackgrounded(ref.get());
                }
            }, 2000);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        // Rotations and other configuration changes do not count as coming to the foreground.
        if (!isForeground && activity != null && !activity.isChangingConfigurations()) {
            isForeground = true;
            listeners.dispatch(startedNotifier);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        notifyBackgrounded(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // unused
    }

    private void notifyBackgrounded(Activity activity) {
        if (isForeground) {
            // Example: when A opens B, B starts and becomes current before A stops, so A's stop
            // reports nothing.
            if (activity == currentActivity && activity != null && !activity.isChangingConfigurations()) {
                isForeground = false;
                listeners.dispatch(stoppedNotifier);
            }
        }
    }

    private interface Notifier {

        void notifyListener(ForegroundListener listener);
    }
}
