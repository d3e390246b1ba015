/*
 * Hosts a WebView that loads the given URL after copying the given cookies into the CookieManager,
 * then watches navigation. http and https URLs stay in the WebView. The first other URL, such as
 * an app scheme, goes to returnResult, which builds the result Intent, sets RESULT_OK or
 * RESULT_CANCELED and finishes the activity. parameter and errorOf read values from that URL's
 * query or fragment.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.LifecycleLogActivity;

/**
 * The web consent page: shows INTENT_URL with the cookies of INTENT_COOKIE and ends when the page
 * leaves the web for the app. For a FIDO consent (INTENT_FIDO_RESULT given) that URL carries the
 * callback code; otherwise it carries an OAuth code, or an access_token and client_id, or an error.
 */
public class RpCustomWebActivity extends LifecycleLogActivity {

    private static final String TAG = "RpCustomWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("INTENT_URL");
        String cookies = getIntent().getStringExtra("INTENT_COOKIE");
        // A list like "a=1; b=2" is split, and each pair is set separately for the page URL before
        // it loads.
        if (!TextUtils.isEmpty(cookies)) {
            for (String cookie : cookies.split(";")) {
                CookieManager.getInstance().setCookie(url, cookie.trim());
            }
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https itself; returning true
                // stops any other load so the activity can end with that URL instead.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                returnResult(Uri.parse(url));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    private void returnResult(Uri uri) {
        DebugLog.logDebug(TAG, "web result : " + uri);
        Intent result = new Intent();
        int resultCode = RESULT_OK;
        String fidoResult = getIntent().getStringExtra("INTENT_FIDO_RESULT");
        // For a FIDO consent the whole URI goes back, and success needs a non-empty callback
        // parameter. Only the query is checked here, not the fragment as parameter would.
        if (fidoResult != null) {
            result.putExtra("INTENT_FIDO_RESULT", fidoResult);
            result.putExtra("INTENT_WEB_CALLBACK_CODE", uri.toString());
            if (TextUtils.isEmpty(uri.getQueryParameter("callback"))) {
                resultCode = RESULT_CANCELED;
                result.putExtra("message", errorOf(uri));
            }
        } else if (parameter(uri, "code") != null) {
            result.putExtra("INTENT_WEB_CALLBACK_TYPE", "code");
            result.putExtra("INTENT_WEB_CALLBACK_CODE", parameter(uri, "code"));
        } else if (parameter(uri, "access_token") != null) {
            result.putExtra("INTENT_WEB_CALLBACK_TYPE", "accessToken");
            result.putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", parameter(uri, "access_token"));
            result.putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", parameter(uri, "client_id"));
        } else {
            resultCode = RESULT_CANCELED;
            result.putExtra("message", errorOf(uri));
        }
        setResult(resultCode, result);
        finish();
    }

    private static String errorOf(Uri uri) {
        String error = parameter(uri, "error_description");
        if (error == null) {
            error = parameter(uri, "error");
        }
        return error == null ? uri.toString() : error;
    }

    /* A parameter of the query, or of the fragment (where the implicit flow puts the token). */
    private static String parameter(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (value == null && uri.getEncodedFragment() != null) {
            value = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter(name);
        }
        return value;
    }
}
