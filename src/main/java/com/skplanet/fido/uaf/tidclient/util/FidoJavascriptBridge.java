/*
 * Lets JavaScript in a WebView start FIDO operations. bind makes the Script object to expose.
 * requestFido moves to the UI thread, installs an RpClient listener that sends either outcome to
 * answer, and then starts the request. answer calls the page function named by callback, with the
 * result serialized by Gson and quoted as one JavaScript string.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;

import org.json.JSONObject;

/**
 * The `rpclient` object a page of the web view gets: RpClient's FIDO operations for the page. The
 * outcome goes back to the page as a call of the function it named, with the FidoProcessResult as
 * JSON. The activity must hand its activity results to RpClient.onActivityResult.
 */
public class FidoJavascriptBridge {

	private final WebView webView;

	public FidoJavascriptBridge(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Returns a new Script tied to this activity, typed as Object because callers only hand it to
	 * the web view.
	 */
	public Object bind(Activity activity) {
		return new Script(activity);
	}

	public class Script {
		private final Activity activity;

		Script(Activity activity) {
			this.activity = activity;
		}

		/**
		 * op "reg", "auth" or "dereg"; amr "fpt" or "pin"; callback the name of the page's function.
		 */
		@JavascriptInterface
		public void requestFido(final String op, final String transactionId, final String userName,
				final String amr, final String callback) {
			// Methods marked @JavascriptInterface run on a WebView background thread, so the
			// RpClient work and the Activity calls are posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The listener is installed before getUAFRequest starts, so no outcome can
					// arrive without a listener to route it. Failure and success both go to the
					// same page callback.
					RpClient.setListener(new RpClient.FidoListener() {
						@Override
						public void onFailure(int requestCode, FidoProcessResult result) {
							answer(callback, result);
						}

						@Override
						public void onResult(FidoProcessResult result) {
							answer(callback, result);
						}
					});
					Bundle extras = new Bundle();
					// Any amr other than "pin", including "fpt" or null, selects the fingerprint
					// type.
					extras.putSerializable("fidoType", TextUtils.equals(amr, "pin") ? RpClient.FidoType.PIN : RpClient.FidoType.FINGER);
					// Maps op to the request code: "reg" gives 2, "dereg" gives 5, and anything
					// else, including "auth" or null, gives 3.
					int requestCode = TextUtils.equals(op, "reg") ? 2 : TextUtils.equals(op, "dereg") ? 5 : 3;
					RpClient.getUAFRequest(activity, transactionId, userName, requestCode, null, false, extras);
				}
			});
		}

		/** RpClientHelper.FIDO_STATE of the fingerprint sensor, e.g. "OK" or "NO_PERMISSION". */
		@JavascriptInterface
		public String getFingerprintState() {
			// Sends the enum constant's name, so the page receives a plain string such as "OK".
			return RpClientHelper.checkFingerprintState(activity).name();
		}
	}

	private void answer(String callback, FidoProcessResult result) {
		// The Gson JSON is quoted so it reaches the page as one string argument. For example,
		// callback "done" yields done("{…}"), and the page must parse the string itself. The
		// callback is pasted in as is, so it must be a bare function name.
		webView.evaluateJavascript(callback + "(" + JSONObject.quote(new Gson().toJson(result)) + ")", null);
	}
}
