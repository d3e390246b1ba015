/*
 * Bridges login-page script to the SDK: each exposed method forwards to the OnResultFromServer
 * listener with the matching WebViewProcessType.
 */
package tid.sktelecom.ssolib.http;

import android.webkit.JavascriptInterface;

import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;

/**
 * The page-side object "AndroidAppSSO": login pages hand their result (or the user's cancel) to
 * the SDK through it. Its methods run on the WebView's script thread.
 */
public class WebViewInterface {
	/**
	 * The overloads serve different senders: the two-argument form carries a result or a cancel,
	 * the one-argument form answers a query such as the redirect URI, and the three-argument form
	 * adds the login type.
	 */
	public interface OnResultFromServer {
		void onResult(WebViewProcessType processType, String json);

		String onResult(WebViewProcessType processType);

		void onResult(WebViewProcessType processType, String json, String type);
	}

	private final OnResultFromServer listener;

	public WebViewInterface(OnResultFromServer listener) {
		this.listener = listener;
	}

	/** The login result as JSON, and the login type ("ist") it was reached by. */
	@JavascriptInterface
	public void loginResult(String json, String ist) {
		listener.onResult(WebViewProcessType.LOGIN_RESULT, json, ist);
	}

	@JavascriptInterface
	public void cancel() {
		// A cancel carries no JSON, so the listener receives null.
		listener.onResult(WebViewProcessType.LOGIN_CANCEL, null);
	}
}
