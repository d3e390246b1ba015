/*
 * Static logger that writes to Android Log only after setEnabled(true). Each message is prefixed
 * with the calling class, method and line, found by walking the current stack trace past SsoLog's
 * own frames. The level helpers all funnel into log, which builds that prefix, then into printLog,
 * which maps the level to a Log call. File logging consists only of a flag and deleteLogFile.
 */
package tid.sktelecom.ssolib.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SsoLog {
	private static boolean fileLogging = false;

	private static String logSuffix = null;
	public static String getTag() { return tag; }
	public static boolean isFileLogging() { return fileLogging; }
	private static boolean enabled;
	/**
	 * Number of caller frames shown in the prefix, joined with " << ". A value of 1 shows just the
	 * immediate caller, and 0 or less turns the prefix off.
	 */
	private static int stackDepth = 1;
	private static String tag = "_SSOLib_";
	private static String className;
	private static String performanceTag="_SSO_PERFORMANCE_";

	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());


	private static enum LogLevel {
		DEBUG(0), INFO(1), ERROR(2), WARN(3), VERBOSE(4);

		private final int level;
		LogLevel(int level) {
			this.level = level;
		}
	}

	/**
	 * Caches SsoLog's class name, which the stack walk compares against to recognise the logger's
	 * own frames.
	 */
	private static String getLoggerClassName() {
		if (className == null) {
			SsoLog logger = new SsoLog();
			className = logger.getClass().getName();
		}

		return className;
	}

	public static void setEnabled(boolean enabled) {
		SsoLog.enabled = enabled;
	}

	public static void setFileLogging(boolean enabled) {
		fileLogging = enabled;
	}


	private static void log(LogLevel level, String tag, String message) {
		if (!enabled) return;

		try {
			if (stackDepth > 0) {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				String trace = "";
				int depth = stackDepth;
				int start = 0, step = 0;

				// Two-phase scan: step 0 skips frames until the first SsoLog frame, and step 1
				// skips the remaining SsoLog frames and stops at the first outside frame. For
				// [getStackTrace, SsoLog.log, SsoLog.warn, AesCrypto.encrypt], start becomes 3. If
				// no caller is found, start stays 0.
				for (int i = 0; i < stackTrace.length; i++) {
					if (step == 0) {//find log class
						if (stackTrace[i].getClassName().equals(getLoggerClassName()))
							step++;
					} else if (step == 1) {
						if (!stackTrace[i].getClassName().equals(getLoggerClassName())) {
							start = i;
							break;
						}
					}
				}

				// Clamps depth so the loop never reads past the end of the trace.
				if ((stackTrace.length - start) < depth)
					depth = stackTrace.length - start;

				for (int i = start; i < (start + depth); i++) {
					if (i == start)
						trace = stackTrace[i].getClassName() + "::" + stackTrace[i].getMethodName() + "(" + stackTrace[i].getLineNumber() + ")";
					else
						trace += " << " + stackTrace[i].getClassName() + "::" + stackTrace[i].getMethodName() + "(" + stackTrace[i].getLineNumber() + ")";
				}

				if (trace.length() > 0) message = "[" + trace + "] " + message;
			}
		} catch (Exception ex) {
		}

		printLog(level, tag, message);
	}


	private static void printLog(LogLevel level, String tag, String message) {
		// Only when the prefix is off is an empty message replaced by "TRACE_LOG"; with the prefix
		// on, the message already carries text.
		if (stackDepth <= 0 && (message == null || message.length() <= 0))
			message = "TRACE_LOG";

		switch (level) {
		case DEBUG:
			Log.d(tag, message);
			break;
		case INFO:
			Log.i(tag, message);
			break;
		case ERROR:
            Log.e(tag, message);
			break;
		// WARN is written at info priority, through Log.i.
		case WARN:
            Log.i(tag, message);
			break;
		case VERBOSE:
            Log.v(tag, message);
			break;
		default:
            Log.d(tag, message);
			break;
		}
	}

	public static void warn(String message) {
		log(LogLevel.WARN, getTag(), message);
	}

	public static void info(String message) {
		log(LogLevel.INFO, getTag(), message);
	}

	public static void error(String message) {
		log(LogLevel.ERROR, getTag(), message);
	}

	public static void error(String aClass, String message) {
		log(LogLevel.ERROR, aClass, message);
	}


	public static void debug(String message) {
        log(LogLevel.DEBUG, getTag(), message);
	}
	public static void debug(String aClass, String message) {
        log(LogLevel.DEBUG, aClass, message);
	}

	/**
	 * Message begins with a comma and lists the fields in fixed comma-separated order. Null fields
	 * appear as the text "null".
	 */
	public static void debugFields(String tag, String method, String result, String appName, String apiElapsed) {
        String message =
            "," + method +
            "," + result +
            "," + appName +
            "," + apiElapsed;

        log(LogLevel.DEBUG, tag, message);
	}


	/**
	 * Does nothing unless setFileLogging(true) was called. With no logSuffix the file name is
	 * "_sso.log", and the result of delete is ignored.
	 */
	public static void deleteLogFile() {
		if (SsoLog.isFileLogging()) {

			File logFile = null;
			logFile = new File(Environment.getExternalStorageDirectory() +
					File.separator + "ssolog" + File.separator + (
						logSuffix == null ? "" : logSuffix) + "_" + "sso.log");

			if (logFile.exists())
				logFile.delete();
		}
	}
}
