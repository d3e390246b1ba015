package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.webkit.WebView;

/** The FIDO object "rpclient" of a login page shown in a WebView. */
public class FidoJavascriptBridge {
	private final WebView webView;
	private Activity activity;

	public FidoJavascriptBridge(WebView webView) {
		this.webView = webView;
	}

	/** Binds the bridge to the activity that runs FIDO operations and returns the page-side object. */
	public Object bind(Activity activity) {
		this.activity = activity;
		return this;
	}
}
