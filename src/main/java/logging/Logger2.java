package logging;

import app.util2.DebugLog;

/** Logger of the analytics bridge: debug lines under one tag. */
public class Logger2 {

	private static final Logger2 LOGGER = new Logger2("AnalyticsBridge");

	private final String tag;

	Logger2(String tag) {
		this.tag = tag;
	}

	public static Logger2 getLogger() {
		return LOGGER;
	}

	public void d(String text) {
		DebugLog.d(tag, text);
	}
}
