/*
 * Actions the web bridge asks its host for: session changes, navigation, splash, location, install
 * checks, brightness, version and home URL lookups, and access to the main WebView.
 */
package app.bridge;

import android.webkit.WebView;

public interface BridgeCallback {

	void logout();

	void movelogin(String landingUrl);

	void onedepthmenu(boolean visible);

	void showRetryDialog(String message);

	void getlocation(String location);

	void isinstall(String packageName);

	String version();

    void externalSso(String ssourl);

    String gethomeurl();

    void hideSplash();

	public void maxBrightness(boolean isMax);

	WebView getwebview();

}
