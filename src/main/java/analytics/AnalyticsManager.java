/*
 * Keeps one shared instance that stores a deep-link URL and a customer id, and writes events only
 * to the debug log. start must run before setDeepLinkUrl if the listener is to be told.
 * setCustomerUserId fills the id that every later logEvent line carries.
 */
package analytics;

import android.content.Context;

import java.util.Map;

import app.util2.DebugLog;

/**
 * The app's install-attribution wrapper: it keeps the deep-link URL and the customer id, hands a
 * deep link to the listener given at start, and writes the events to the log (the app ships no
 * attribution SDK).
 */
public class AnalyticsManager {

	static final String TAG = "AnalyticsManager";

	/**
	 * Created on the first getInstance call. The method is synchronized, so two threads asking at
	 * once get the same object.
	 */
	private static AnalyticsManager instance;

	private DeepLinkListener deepLinkListener;

	private String deepLinkUrl = "";

	private String customerUserId = "";

	/** Told when attribution data or a deep link has arrived. */
	public interface DeepLinkListener {
		void onConversionDataSuccess();

		void onDeepLinking();
	}

	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	/** Starts attribution for the app; requestListener (the service's start listener) may be null. */
	public void start(Context context, DeepLinkListener listener, Object requestListener) {
		deepLinkListener = listener;
		DebugLog.i(TAG, "start " + context.getPackageName());
	}

	public String getDeepLinkUrl() {
		return deepLinkUrl;
	}

	/** Keeps the deep link; a non-empty one is handed to the listener. */
	public void setDeepLinkUrl(String url) {
		// Null is stored as "", so getDeepLinkUrl never returns null and only a non-empty URL
		// notifies anyone. With no listener yet, the URL is still kept.
		deepLinkUrl = url == null ? "" : url;
		if (deepLinkUrl.length() > 0 && deepLinkListener != null) {
			deepLinkListener.onDeepLinking();
		}
	}

	public void setCustomerUserId(String id) {
		// Null is stored as "", so the logged line shows an empty id rather than the text null.
		customerUserId = id == null ? "" : id;
	}

	public void logEvent(String eventName, Map<String, Object> eventValues) {
		DebugLog.i(TAG, "event " + eventName + " customer " + customerUserId + " values " + eventValues);
	}

	/** The push token the service uses to tell uninstalls. */
	public void updateServerUninstallToken(Context context, String token) {
		DebugLog.i(TAG, "uninstall token of " + context.getPackageName() + " updated");
	}
}
