/*
 * Handles page events of an SSOWebView by reading its progressBar, handler, timeoutTask and
 * callback fields directly, so it works only with that view type.
 */
package tid.sktelecom.ssolib.http;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;
import tid.sktelecom.ssolib.common.DeviceUtil;

/**
 * Client of SSOWebView: catches the login's redirect to the caller's redirect_uri and hands its
 * fragment (or query) to the view's callback as JSON, ends the view's timeout once a page has
 * loaded, and reports a main page that cannot load.
 */
public class SSOWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		SSOWebView web = (SSOWebView) view;
		// The redirect URI is asked of the view's callback on every navigation; with no callback,
		// or an empty URI, every URL loads normally.
		String redirectUri = web.callback == null ? null : web.callback.onResult(WebViewProcessType.REDIRECT_URI);
		if (url == null || redirectUri == null || redirectUri.length() == 0 || !url.startsWith(redirectUri)) {
			return false;
		}
		// A fragment wins over a query: for a URL ending "cb?x=1#code=a", only "code=a" is
		// converted. With neither '#' nor '?', an empty string is passed on.
		int at = url.indexOf('#') >= 0 ? url.indexOf('#') : url.indexOf('?');
		web.callback.onResult(WebViewProcessType.LOGIN_RESULT, DeviceUtil.queryToJson(at < 0 ? "" : url.substring(at + 1)));
		// Returning true stops the WebView from loading the redirect target itself.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		SSOWebView web = (SSOWebView) view;
		if (web.progressBar != null) {
			web.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		SSOWebView web = (SSOWebView) view;
		if (web.handler != null && web.timeoutTask != null) {
			// Any page that finishes removes the pending timeout task, so timeoutTask no longer
			// runs after a load completes.
			web.handler.removeCallbacks(web.timeoutTask);
		}
		if (web.progressBar != null) {
			web.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		SSOWebView web = (SSOWebView) view;
		// Failed subresources such as images are ignored; only a failed main page reaches the
		// callback, with its description and URL.
		if (request.isForMainFrame() && web.callback != null) {
			web.callback.onError(WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR,
					new Exception(String.valueOf(error.getDescription())), request.getUrl().toString());
		}
	}
}
