/*
 * Extends Activity with the state and helpers all screens share: static login values, per-instance
 * version texts and the methods the page scripts reach. The location flow starts in getLocation,
 * which either answers at once or asks for permission. onRequestPermissionsResult then finishes
 * it, and answerLocation calls back into the first WebView found in the window. A login reset
 * clears the stored preferences, the analytics customer id and the web session cookie together.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLDecoder;

import analytics.AnalyticsManager;
import app.common.CommonUtils;
import app.home.PocApplicationUtil;
import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.StringUtils;

/**
 * Base of the app's activities: the shared login and server values, the version and device
 * values sent to the servers, and the helpers the scripts call. Its fields need no Context, so
 * helpers made with new (never started as activities) can extend it.
 */
public class BaseActivity extends Activity {

	public String TAG = getClass().getSimpleName();

	/** Connect and read timeout of the server calls, in milliseconds. */
	public static final int CONNTIMEOUT = 10 * 1000;

	/** The device's number (MDN) sent to the servers; "" until known. */
	public static String phone_number = "";

	public static String user_no = "";

	/** Where the page lands after the login. */
	public static String loginlandingurl = "";

	/** Latest and minimum app versions and the update texts the server sends. */
	public String new_version = "";
	public String min_version = "";
	public String xlife_force_msg = "";
	public String xlife_option_msg = "";

	private String locationCallback = "";

	/** Shows the message with one OK button. */
	public void alert(String message) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	public String getMyVersionName(Context context) {
		return CommonUtils.Helpers.getAppVersionName(context, context.getPackageName());
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	/** Forgets the stored login: the auto-login flag, the login and member ids, the web session cookie. */
	public void resetUserInfo() {
		// The flag and the login id cleared here are the same keys checkSsoValidate reads, so
		// after this call it reports the session invalid.
		PreferControl prefs = new PreferControl(this);
		prefs.setPrefer("isSSOAutoLogin", false);
		prefs.setPrefer("ssoLoginID", "");
		prefs.setPrefer("mbrChnlId", "");
		AnalyticsManager.getInstance().setCustomerUserId("");
		AppUtils.removeJSessionCookies();
	}

	/**
	 * The script's checkSSOSession: the session holds while an SSO auto login with a login id is
	 * stored; otherwise the app's login is reset too.
	 */
	public static void checkSsoValidate(Activity activity, String userId) {
		PreferControl prefs = new PreferControl(activity);
		// A valid session needs the auto-login flag set to true and a non-empty stored login id.
		// For example, a stored id with the flag false is invalid.
		boolean valid = prefs.getPrefer("isSSOAutoLogin", false) && !StringUtils.isEmpty(prefs.getPrefer("ssoLoginID"));
		DebugLog.i("BaseActivity", "checkSsoValidate user " + userId + " valid " + valid);
		// The reset runs only for a BaseActivity, because resetUserInfo is an instance method;
		// other activities are only logged.
		if (!valid && activity instanceof BaseActivity) {
			((BaseActivity) activity).resetUserInfo();
		}
	}

	/**
	 * The script's getLocation: the page's function callback gets the last known position as
	 * (latitude, longitude), or no arguments when there is none or the permission is refused.
	 */
	public void getLocation(String callback) {
		// The callback name is kept in a field because a permission request answers later, in
		// onRequestPermissionsResult.
		locationCallback = callback;
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Both fine and coarse access are requested, but only the fine grant is checked. The
			// method returns here and the answer comes from the permission result.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, PocApplicationUtil.REQ_PERMISSION_LOC_MAP);
			return;
		}
		answerLocation(lastKnownLocation());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PocApplicationUtil.REQ_PERMISSION_LOC_MAP) {
			// grantResults[0] is the answer for fine location, the first permission requested. An
			// empty array, as a cancelled request gives, counts as refused.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			answerLocation(granted ? lastKnownLocation() : null);
		}
	}

	private Location lastKnownLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers are asked, and the newest fix by time wins. For example, a
		// network fix from 10 s ago beats a GPS fix from 5 min ago.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private void answerLocation(Location location) {
		// With no location the arguments are empty, so the script gets callback() with no
		// parameters.
		String args = location == null ? "" : location.getLatitude() + "," + location.getLongitude();
		WebView webView = findWebView(getWindow().getDecorView());
		DebugLog.i(TAG, "getLocation " + locationCallback + "(" + args + ")");
		// Only a dotted identifier such as page.onLoc passes the pattern, so the loaded URL is
		// always a single function call. With no WebView, or a name that fails the pattern,
		// nothing is called.
		if (webView != null && !StringUtils.isEmpty(locationCallback) && locationCallback.matches("[A-Za-z_$][\\w$.]*")) { // a function name only
			webView.loadUrl("javascript:" + locationCallback + "(" + args + ")");
		}
	}

	/**
	 * Searches depth first from the decor view and returns the first WebView in child order, or
	 * null when the window holds none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A push image path without a scheme is put on the mobile web host. */
	public static String getFullURL(String url) {
		return StringUtils.chkPreHttp(url);
	}

	/** The URL-decoded (UTF-8) value; text that does not decode is returned as it is. */
	public static String decodeURL(String value) {
		// URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws, and the
		// input is returned unchanged; a null input comes back as null.
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
