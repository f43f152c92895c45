package metrics.collection.infra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for events: each report is handed to EventsCollector, which sends it off the
 * calling thread, so it may be called from any thread.
 */
public class MetricsCollector {
	private static final MetricsCollector instance = new MetricsCollector();

	public static MetricsCollector getInstance() {
		return instance;
	}

	public void report(String event, JSONObject data) {
		try {
			data.put("eventTime", System.currentTimeMillis());
			EventsCollector.getInstance().send(event, data);
		} catch (JSONException e) {
			Logger.getInstance().error("MetricsCollector", "report " + event + " failed: " + e);
		}
	}
}
