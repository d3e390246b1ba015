/*
 * Runs each login flow of SsoLoginManager against SsoServer and checks the map handed to
 * SsoLoginCallback. setUp builds the manager on a Robolectric activity, waits until the RSA key id
 * it needs is stored, then sets the nonce and state. The token, auto and app-to-web tests first do
 * an ID/PW login through idLogin, so the SDK holds a token to reuse. Answer collects whichever
 * callback fires, and its await polls until one has.
 */
package app.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tid.sktelecom.ssolib.SsoTestSupport.loginWindow;
import static tid.sktelecom.ssolib.SsoTestSupport.page;
import static tid.sktelecom.ssolib.SsoTestSupport.submitLoginPage;

import android.app.Activity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.state.PocSession;
import app.util2.PreferControl;
import stubs.server.SsoServer;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.SsoTestSupport;
import tid.sktelecom.ssolib.http.WebViewInterface;
import tid.sktelecom.ssolib.preference.PrefStore;

/** Job 23 as the app starts it: each login flow of SsoLoginManager against the sign-in stand-in, ending in its callback. */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginManagerTest {
	private Activity activity;
	private SsoLoginManager manager;

	/** Keeps which callback ran, with its map. */
	static final class Answer implements SsoLoginCallback {
		/**
		 * Volatile because the callbacks run on another thread while the test thread polls these
		 * fields.
		 */
		volatile HashMap<String, String> success;
		volatile HashMap<String, String> failure;

		@Override
		public void onSuccess(HashMap<String, String> result) {
			success = result;
		}

		@Override
		public void onFail(HashMap<String, String> result) {
			failure = result;
		}

		/**
		 * Returns this so a test can read success or failure right after waiting; it does not tell
		 * which of the two was set.
		 */
		Answer await() throws InterruptedException {
			SsoTestSupport.await(() -> success != null || failure != null);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		SsoServer.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new SsoLoginManager(activity);
		PrefStore pref = new PrefStore(activity);
		// The login calls need the key id that appears in PrefStore under PREF_RSA_KID after the
		// manager is built, so setUp waits until it is non-empty.
		SsoTestSupport.await(() -> !pref.getString("PREF_RSA_KID", "").isEmpty());
		// The third value comes back as the "state" entry of the token login result.
		manager.setNounce("ytpoc-app-secret", "n-1", "st-1");
	}

	/** The ID/PW login with the test user; the SDK keeps its token. */
	private HashMap<String, String> idLogin(boolean autoLogin) throws Exception {
		Answer answer = new Answer();
		manager.setSsoIDLogin(answer);
		// isSsoResume is set while the login page is open and cleared once the login ends, as the
		// first test checks.
		assertTrue(PocSession.getInstance().isSsoResume);
		// Fills in and submits the login page with the test credentials; autoLogin decides
		// auto_login_yn in the result.
		submitLoginPage("tester", "secret1", autoLogin);
		assertNull(answer.await().failure);
		return answer.success;
	}

	@Test
	public void idPwLoginEndsInSuccessWithTheResultMap() throws Exception {
		HashMap<String, String> map = idLogin(false);
		assertEquals("0", map.get("error"));
		assertEquals("tester", map.get("sso_login_id"));
		assertEquals("N", map.get("auto_login_yn"));
		// The ID/PW flow reports ist 10 and the token flow reports 20, which tells the two results
		// apart.
		assertEquals("10", map.get("ist"));
		assertTrue(map.get("id_token").startsWith("ey"));
		assertFalse(PocSession.getInstance().isSsoResume);
	}

	@Test
	public void tokenLoginUsesTheStoredToken() throws Exception {
		String session = idLogin(false).get("sso_session_id");
		Answer answer = new Answer();
		manager.setSsoLogin(answer);
		HashMap<String, String> map = answer.await().success;
		assertEquals("20", map.get("ist"));
		// The token login reuses the session that the ID/PW login produced.
		assertEquals(session, map.get("sso_session_id"));
		assertEquals("st-1", map.get("state"));
	}

	@Test
	public void autoLoginForTheStoredLoginId() throws Exception {
		idLogin(true);
		// setSsoAutoLogin and setAppToWebSsoAutoLogin read the login id from this preference.
		new PreferControl(activity).setPrefer("ssoLoginID", "tester"); // as the app keeps it after an auto login
		Answer answer = new Answer();
		manager.setSsoAutoLogin(answer);
		HashMap<String, String> map = answer.await().success;
		assertEquals("Y", map.get("auto_login_yn"));
		assertEquals("tester", map.get("login_id"));
	}

	@Test
	public void appToWebAutoLoginEndsWithThePagesResult() throws Exception {
		String session = idLogin(true).get("sso_session_id");
		new PreferControl(activity).setPrefer("ssoLoginID", "tester");
		Answer answer = new Answer();
		manager.setAppToWebSsoAutoLogin(answer);
		SsoTestSupport.await(() -> ShadowDialog.getLatestDialog().isShowing()); // the app-to-web page
		// DOTALL lets the pattern span lines. Group 1 is the JSON inside the result script, and
		// group 2 is the digits passed as the second argument of loginResult.
		Matcher m = Pattern.compile("<script id=\"result\" type=\"application/json\">(.*?)</script>.*loginResult\\([^,]+, '(\\d+)'\\)",
				Pattern.DOTALL).matcher(page(loginWindow()));
		assertTrue(m.find());
		((WebViewInterface) shadowOf(loginWindow()).getJavascriptInterface("AndroidAppSSO")).loginResult(m.group(1), m.group(2));
		HashMap<String, String> map = answer.await().success;
		assertEquals("0", map.get("error"));
		assertEquals(session, map.get("sso_session_id"));
	}

	@Test
	public void refusedTokenLoginEndsInFailWithItsCode() throws Exception {
		// A token the server does not know makes the token login fail, and the failure map carries
		// the server's code under "error".
		SSOInterface.getDBHandler(activity).insertToken("tester", "S0", "forged", "Y", 1L, false, "", "", "");
		Answer answer = new Answer();
		manager.setSsoLogin(answer);
		assertNull(answer.await().success);
		assertEquals("2101", answer.failure.get("error"));
	}
}
