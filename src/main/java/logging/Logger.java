/*
 * Gives one shared Logger that sends debug lines to DebugLog under the AnalyticsBridge tag.
 */
package logging;

import app.util2.DebugLog;

/** Logger of the analytics bridge: debug lines under one tag. */
public class Logger {

	private static final Logger LOGGER = new Logger("AnalyticsBridge");

	private final String tag;

	/**
	 * Package-private, so only code in this package can make a logger with another tag.
	 */
	Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	public void d(String text) {
		DebugLog.d(tag, text);
	}
}
