package metrics.collection.infra;

import com.brilanex.app_sdk.loggers.Log;

/**
 * The collector's logger, writing through the SDK's Log levels.
 */
public class Logger {
	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void error(String tag, String message) {
		Log.error(tag, message);
	}
}
