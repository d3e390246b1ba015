/*
 * Fixed values the SDK reads: the log tag, the version, the request timeout and the server root on
 * which web login URLs and API paths are built.
 */
package tid.sktelecom.ssolib.common;

/** Server root, timeouts and version of the SDK. */
public class DefaultConstants {
	public static final String TAG = "_SSOLib_";
	/**
	 * DeviceUtil.getVersionPart splits this on dots and expects exactly three parts.
	 */
	public static final String SDK_VERSION = "1.0.0";
	/** Connect and read timeout of a request in ms; a login page gets twice this long. */
	public static final int REQUEST_TIMEOUT = 30000;

	/** What a login page hands back to the SDK through SSOWebView. */
	public enum WebViewProcessType {
		WEBVIEW_MAIN_CONNECTION_ERROR, REDIRECT_URI, LOGIN_RESULT, LOGIN_CANCEL
	}

	public static String getServerUrl() {
		return "https://login.service.example";
	}

	/** Prefix of API paths that start with "/". */
	public static String getBaseUrl() {
		// Returns the same root as getServerUrl.
		return getServerUrl();
	}
}
