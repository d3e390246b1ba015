/*
 * Thin static wrappers over android.util.Log. The log* methods forward to d, i and e, and every
 * message passes through String.valueOf.
 */
package app.util2;

import android.util.Log;

/**
 * The app's logger: each message goes to logcat under the caller's tag. d/i/w/e and the log* forms
 * are the same levels under the two names the callers use.
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", since Log rejects a null
		// message.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** Logs under the simple class name of the calling object. */
	public static void i(Object caller, String msg) {
		// caller must not be null, because getClass is called on it.
		i(caller.getClass().getSimpleName(), msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logDebug(String tag, String msg) {
		d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		i(tag, msg);
	}

	public static void logError(String tag, String msg) {
		e(tag, msg);
	}
}
