/*
 * Shows an SSOWebView's loading progress on its progress bar and turns page script alerts into
 * native dialogs.
 */
package tid.sktelecom.ssolib.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Chrome client of SSOWebView: page progress on its progress bar, and script alerts as dialogs. */
public class SSOWebChromeClient extends WebChromeClient {
	private final Context context;

	public SSOWebChromeClient(Context context) {
		this.context = context;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The view must be an SSOWebView or the cast throws ClassCastException; a view with no
		// progress bar is left as it is.
		SSOWebView web = (SSOWebView) view;
		if (web.progressBar != null) {
			web.progressBar.setProgress(newProgress);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.show();
		// Returning true tells the WebView that the alert is handled here; the page's script waits
		// until the dialog's OK confirms the JsResult or cancelling the dialog cancels it.
		return true;
	}
}
