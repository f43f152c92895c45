/*
 * Turns activity lifecycle callbacks into ActivityResume and ActivityPause events sent through
 * MetricsCollector; the pause event carries the time since the last resume. register skips adding
 * callbacks once onCallbacksAttached has set attached.
 */
package metrics.collection.infra;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the host's activities pausing and resuming ("ActivityResume", "ActivityPause" with the
 * time spent resumed). register attaches the lifecycle callbacks to the application once.
 */
public class EventsClient {
	private static final EventsClient instance = new EventsClient();
	private boolean attached = false;
	private long resumeTime = 0;

	public static EventsClient getInstance() {
		return instance;
	}

	public synchronized void register(Application application) {
		if (!attached) {
			application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks(this));
		}
	}

	synchronized void onCallbacksAttached() {
		attached = true;
	}

	void onResume(long time) {
		resumeTime = time;
		report("ActivityResume", time, 0);
	}

	void onPause(long time) {
		// Duration is 0 until a resume has been recorded; for example, resumed at 1000 and paused
		// at 4500 gives 3500.
		report("ActivityPause", time, resumeTime > 0 ? time - resumeTime : 0);
	}

	private void report(String event, long time, long duration) {
		try {
			JSONObject data = new JSONObject();
			data.put("Event_name", event);
			data.put("time", time);
			data.put("duration", duration);
			MetricsCollector.getInstance().report(event, data);
		} catch (JSONException e) {
			Logger.getInstance().error("EventsClient", event + ": " + e);
		}
	}
}
