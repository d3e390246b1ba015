/*
 * Drives the SDK's login entry points on SSOInterface in Robolectric, against the sign-in server
 * that SsoServer installs, and checks the result maps they deliver. setUp initializes the SDK and
 * waits for its background key fetch before any test runs. Most tests start a login, let
 * SsoTestSupport act as the WebView, and then wait for the callback. Web logins, token logins,
 * auto-logins and the app-to-web handover are checked for error codes, ist values, session ids and
 * the number of stored tokens. Other tests cover refusals, cancels, state mismatch, page timeouts
 * and round-tripping of awkward characters.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tid.sktelecom.ssolib.SsoTestSupport.loginWindow;
import static tid.sktelecom.ssolib.SsoTestSupport.page;
import static tid.sktelecom.ssolib.SsoTestSupport.params;
import static tid.sktelecom.ssolib.SsoTestSupport.submitLoginPage;
import static tid.sktelecom.ssolib.SsoTestSupport.webLogin;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SsoServer;
import tid.sktelecom.ssolib.SsoTestSupport.Result;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.http.SSOWebView;
import tid.sktelecom.ssolib.http.WebViewInterface;
import tid.sktelecom.ssolib.preference.PrefStore;

/** Job 23: the SDK's logins (as SsoLoginManager starts them) against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoLoginTest {
	private Activity activity;

	/**
	 * The server is installed before initializeSDK so that the SDK's key request reaches it.
	 */
	@Before
	public void setUp() throws Exception {
		SsoServer.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, true);
		PrefStore pref = new PrefStore(activity);
		// The SDK stores an RSA key id and modulus once its asynchronous key fetch finishes.
		// Logins started before then would run without the key, so setUp waits for both values.
		SsoTestSupport.await(() -> !pref.getString("PREF_RSA_KID", "").isEmpty());
		assertFalse(pref.getString("PREF_RSA_MODULUS", "").isEmpty());
	}

	@Test
	public void idPwLoginReturnsTheOidcResultAndKeepsTheToken() throws Exception {
		// autoLogin false sends no auto_login_yn field, so the result carries "N".
		HashMap<String, String> map = webLogin(activity, false);
		assertEquals("0", map.get("error"));
		assertEquals("tester", map.get("sso_login_id"));
		assertEquals("tester", map.get("login_id"));
		assertEquals("N", map.get("auto_login_yn"));
		// A login through the ID/PW form reports ist 10. The token-based logins below report 20.
		assertEquals("10", map.get("ist"));
		assertFalse(map.get("sso_session_id").isEmpty());
		// The map handed to the app must not expose the SSO token, even though a token is stored.
		assertNull("the SSO token stays in the SDK", map.get("sso_token"));
		// The middle dot-separated segment of the id token is its base64url payload. Decoding it
		// shows the nonce and audience sent in params.
		String claims = new String(Base64.getUrlDecoder().decode(map.get("id_token").split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(claims, claims.contains("\"nonce\":\"n-1\"") && claims.contains("\"aud\":\"YOUR_CLIENT_ID\""));
		// A successful web login leaves exactly one token in the SDK's database.
		assertEquals(1, SSOInterface.getDBHandler(activity).getTokenList().size());
		assertFalse("login window closed", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tokenLoginUsesTheStoredToken() throws Exception {
		// The first login stores a token. The second login submits no form at all, so it can only
		// succeed by using that stored token, which is what ist 20 reflects.
		webLogin(activity, false);
		HashMap<String, String> p = params();
		p.put("redirect_uri", "https://m.service.example:9443/appweb/html/main/personalMainView.html");
		Result result = new Result();
		new SSOInterface().login(activity, p, result);
		HashMap<String, String> map = result.await();
		assertEquals("0", map.get("error"));
		// The state sent in params comes back unchanged in the result.
		assertEquals("20", map.get("ist"));
		assertEquals("tester", map.get("sso_login_id"));
		assertEquals("st-1", map.get("state"));
	}

	@Test
	public void autoLoginForTheStoredLoginId() throws Exception {
		// Logging in with auto-login on stores a token marked for auto-login, which ssoAutoLogin
		// then finds by login id.
		webLogin(activity, true);
		Result result = new Result();
		new SSOInterface().ssoAutoLogin(activity, params(), "tester", false, false, false, result);
		HashMap<String, String> map = result.await();
		assertEquals("0", map.get("error"));
		assertEquals("Y", map.get("auto_login_yn"));
		assertFalse(map.get("id_token").isEmpty());
	}

	@Test
	public void appToWebAutoLoginEndsWithThePagesResult() throws Exception {
		// The first login's session id is kept to show that the handover reuses that session.
		HashMap<String, String> first = webLogin(activity, true);
		Result result = new Result();
		new SSOInterface().app2webSSOAutoLogin(activity, params(), "tester", false, result);
		// app2web opens its window asynchronously, so the test waits for it before reading the
		// loaded URL.
		SsoTestSupport.await(() -> ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(loginWindow()).getLastLoadedUrl().contains("/sso/web/v1/app2web.do?code="));
		SSOWebView web = loginWindow();
		// The shadow WebView runs no script, so the test pulls the embedded JSON result and the
		// numeric code that the page would pass to loginResult. It then makes that bridge call
		// itself.
		Matcher m = Pattern.compile("<script id=\"result\" type=\"application/json\">(.*?)</script>.*loginResult\\([^,]+, '(\\d+)'\\)",
				Pattern.DOTALL).matcher(page(web));
		assertTrue(m.find());
		((WebViewInterface) shadowOf(web).getJavascriptInterface("AndroidAppSSO")).loginResult(m.group(1), m.group(2));
		HashMap<String, String> map = result.await();
		assertEquals("0", map.get("error"));
		assertEquals("20", map.get("ist"));
		// The web side reports the same session as the app login it started from.
		assertEquals(first.get("sso_session_id"), map.get("sso_session_id"));
	}

	@Test
	public void refusedAndCancelledLoginsEndInFailureWithTheirCode() throws Exception {
		// a token the server never issued: refused, and removed from the store
		SSOInterface.getDBHandler(activity).insertToken("tester", "S0", "forged", "Y", 1L, false, "", "", "");
		// Logging in with the token the server never issued is refused with 2101, and the SDK
		// drops the token. That leaves the store empty, so the following logins all show the form.
		Result refused = new Result();
		new SSOInterface().login(activity, params(), refused);
		assertEquals("2101", refused.await().get("error"));
		assertTrue(SSOInterface.getDBHandler(activity).getTokenList().isEmpty());

		Result wrongPassword = new Result();
		new SSOInterface().login(activity, params(), wrongPassword);
		// A wrong password comes back from the server as 3101 in the redirect.
		submitLoginPage("tester", "wrong", false);
		assertEquals("3101", wrongPassword.await().get("error"));

		Result cancelled = new Result();
		new SSOInterface().login(activity, params(), cancelled);
		// The page must wire its cancel button to the AndroidAppSSO bridge. Calling that bridge
		// method directly stands in for the click.
		assertTrue(page(loginWindow()).contains("AndroidAppSSO.cancel()"));
		((WebViewInterface) shadowOf(loginWindow()).getJavascriptInterface("AndroidAppSSO")).cancel();
		assertEquals("3114", cancelled.await().get("error"));

		Result closed = new Result();
		new SSOInterface().login(activity, params(), closed);
		// Dismissing the login dialog with the back action ends the login with 1500.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("1500", closed.await().get("error"));

		Result noToken = new Result();
		// There is no stored token for this login id, so auto-login fails without showing a
		// window.
		new SSOInterface().ssoAutoLogin(activity, params(), "nobody", false, false, false, noToken);
		assertEquals(ErrorCode.COMMON_NO_TOKEN.getCode(), noToken.await().get("error"));
	}

	@Test
	public void answerWithAnotherStateIsRefused() throws Exception {
		Result result = new Result();
		new SSOInterface().login(activity, params(), result);
		SSOWebView web = loginWindow();
		// The redirect carries a state other than the one sent. It must be rejected before any
		// token is stored, even though it looks like a success.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sample.com#id_token=x.y.z&sso_login_id=tester&state=forged");
		assertEquals(ErrorCode.COMMON_STATE_MISMATCH.getCode(), result.await().get("error"));
		assertTrue(SSOInterface.getDBHandler(activity).getTokenList().isEmpty());
	}

	@Test
	public void loginPageTimesOutOnlyWhenItNeverLoads() throws Exception {
		Result loaded = new Result();
		new SSOInterface().login(activity, params(), loaded);
		SSOWebView web = loginWindow();
		// Once the page has reported finished, even three timeout periods must not end the login,
		// and the window stays on screen.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DefaultConstants.REQUEST_TIMEOUT * 3L));
		assertNull(loaded.map);
		assertTrue(web.isShown());

		// The first window is dismissed so that the next login's dialog becomes the latest one.
		ShadowDialog.getLatestDialog().dismiss();
		Result silent = new Result();
		new SSOInterface().login(activity, params(), silent);
		// This time no page-finished event ever arrives, so the timeout must fire. The map is read
		// directly because the timeout has already run on the main looper during idleFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DefaultConstants.REQUEST_TIMEOUT * 3L));
		assertEquals(ErrorCode.WEBVIEW_CONNECTION_ERROR.getCode(), silent.map.get("error"));
	}

	@Test
	public void answerValuesKeepTheirPlusAmpersandEqualsAndQuotes() throws Exception {
		Result refused = new Result();
		new SSOInterface().login(activity, params(), refused);
		SSOWebView web = loginWindow();
		// URLEncoder turns spaces into plus signs and escapes the quotes, ampersand and percent
		// sign. The result must hold the original text, decoded once and no more.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sample.com#error=3101&error_description="
				+ URLEncoder.encode("no \"tester2\" & 50% off", StandardCharsets.UTF_8) + "&state=st-1");
		assertEquals("3101", refused.await().get("error"));
		assertEquals("no \"tester2\" & 50% off", refused.map.get("error_description"));

		HashMap<String, String> p = params();
		// A state containing a space, plus, equals and ampersand must survive the form post and
		// the redirect unchanged.
		p.put("state", "st 1+2=3&4");
		Result signedIn = new Result();
		new SSOInterface().login(activity, p, signedIn);
		submitLoginPage("tester", "secret1", false);
		assertEquals("0", signedIn.await().get("error"));
		assertEquals("st 1+2=3&4", signedIn.map.get("state"));
	}
}
