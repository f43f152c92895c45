package metrics.collection.infra;

import com.brilanex.app_sdk.model.ServerUrls;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each event as JSON, one at a time on its own thread, to the custom URL when one is set,
 * otherwise to the events server of the current environment. A failed post is logged and
 * dropped.
 */
public class EventsCollector {
	private static final EventsCollector instance = new EventsCollector();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile String customUrl;

	public static EventsCollector getInstance() {
		return instance;
	}

	public void setCustomUrl(String customUrl) {
		this.customUrl = customUrl;
	}

	void send(final String event, final JSONObject data) {
		final String url = customUrl != null ? customUrl : ServerUrls.getEventsUrl();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(data.toString().getBytes("UTF-8"));
					}
					if (connection.getResponseCode() >= 300) {
						Logger.getInstance().error("EventsCollector", event + " refused: " + connection.getResponseCode());
					}
					connection.disconnect();
				} catch (Exception e) {
					Logger.getInstance().error("EventsCollector", event + " not sent: " + e);
				}
			}
		});
	}
}
