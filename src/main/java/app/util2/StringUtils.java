/*
 * Static checks and URL rewriting. Null or empty input comes back unchanged from chkPreHttp,
 * chkPreHttpOnly and getUrlwithHeight, and so do URLs with a scheme, or for getUrlwithHeight
 * anything other than http(s).
 */
package app.util2;

import android.content.res.Resources;

/** Text and URL checks shared by the app's screens. */
public class StringUtils {

	/** Host that a path without a scheme is put on, as the one-pass and script links do. */
	static final String WEB_HOST = "https://m.mobile-web.example:9443";

	/** True for null and for a value whose text is empty (a String, a Uri...). */
	public static boolean isEmpty(Object value) {
		// The object's toString is measured, so a string of spaces is not empty.
		return value == null || value.toString().length() == 0;
	}

	/** A path without a scheme is put on the mobile web host; a URL with a scheme is kept. */
	public static String chkPreHttp(String url) {
		if (isEmpty(url) || hasScheme(url)) {
			return url;
		}
		// For example, "a/b" gives the web host plus "/a/b", and "/a/b" gives the same, because a
		// slash is added only when missing.
		return WEB_HOST + (url.startsWith("/") ? "" : "/") + url;
	}

	/** An address without a scheme ("www.example.com/a") gets "http://"; a URL with a scheme is kept. */
	public static String chkPreHttpOnly(String url) {
		if (isEmpty(url) || hasScheme(url)) {
			return url;
		}
		return "http://" + url;
	}

	/**
	 * An http(s) URL gets the status-bar height in pixels as its "sh" parameter (the value the user
	 * agent carries as "sh:"), before any fragment, unless it has one; other URLs are kept.
	 */
	public static String getUrlwithHeight(String url) {
		if (isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return url;
		}
		int hash = url.indexOf('#');
		String base = hash < 0 ? url : url.substring(0, hash);
		String fragment = hash < 0 ? "" : url.substring(hash);
		// Matches sh= after ? or & anywhere before the fragment, so "x?sh=5" is returned as it is.
		if (base.matches(".*[?&]sh=.*")) {
			return url;
		}
		// The separator depends on the query: "u" gets "?sh=", "u?a=1" gets "&sh=", and "u?" or
		// "u?a=1&" gets just "sh=". The fragment is appended last.
		return base + (base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&"))
				+ "sh=" + statusBarHeight() + fragment;
	}

	static int statusBarHeight() {
		Resources resources = Resources.getSystem();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	private static boolean hasScheme(String url) {
		// Any letter-led scheme followed by a colon counts, such as "mailto:", and so does
		// "host:8080/x", which is therefore kept unchanged. (?s) lets the dot match across line
		// breaks.
		return url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*");
	}
}
