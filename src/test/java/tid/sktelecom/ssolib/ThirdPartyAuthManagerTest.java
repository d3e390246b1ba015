/*
 * Runs ThirdPartyAuthManager against SsoServer from one activity. setUp initialises the SDK and
 * waits until it has stored its key id. The verifyCallerApp tests fake an installed caller and
 * expect success only when the package, signing certificate and client id all check out. Only a
 * successful call may put the client's tokens in the SDK database. The startTokenSync tests expect
 * the web login dialog when no token is stored, and otherwise a Result map.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tid.sktelecom.ssolib.SsoTestSupport.params;
import static tid.sktelecom.ssolib.SsoTestSupport.webLogin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SsoServer;
import tid.sktelecom.ssolib.SsoTestSupport.Result;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;
import tid.sktelecom.ssolib.preference.PrefStore;

/** Jobs 25 and 26: token sync with the token-owning app, and the check of a calling app with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdPartyAuthManagerTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Installed before anything talks to the SDK, since every test here depends on its
		// replies.
		SsoServer.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID, set before initializeSDK, so the device id the SDK uses is known.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, true);
		PrefStore pref = new PrefStore(activity);
		// initializeSDK returns before PREF_RSA_KID is filled, so this waits until it is
		// non-empty; the empty default keeps the wait going while the key is absent.
		SsoTestSupport.await(() -> !pref.getString("PREF_RSA_KID", "").isEmpty());
	}

	/**
	 * Fakes an installed app whose only signature is the UTF-8 bytes of certificate, which is what
	 * verifyCallerApp finds when it looks that package up.
	 */
	private void install(String packageName, String certificate) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[]{new Signature(certificate.getBytes(StandardCharsets.UTF_8))};
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * The secret and nonce are fixed, so the tests vary only the package name and the client id.
	 */
	private boolean verify(String packageName, String clientId) {
		SSOThirdPartyRequest request = new SSOThirdPartyRequest();
		request.setClientId(clientId);
		request.setClientSecret("partner-secret");
		request.setNonce("n-9");
		return ThirdPartyAuthManager.verifyCallerApp(activity, packageName, request);
	}

	@Test
	public void validatedCallerGetsTheClientsTokensStored() throws Exception {
		webLogin(activity, false);
		// The token from webLogin is kept and then deleted, so seeing the same value again below
		// can only come from verifyCallerApp storing it.
		String token = SSOInterface.getDBHandler(activity).getValue("tester");
		SSOInterface.getDBHandler(activity).deleteToken("tester");
		install(SsoServer.PARTNER_PACKAGE, new String(SsoServer.PARTNER_CERT, StandardCharsets.UTF_8));

		assertTrue(verify(SsoServer.PARTNER_PACKAGE, "YOUR_CLIENT_ID"));
		assertEquals(token, SSOInterface.getDBHandler(activity).getValue("tester"));
	}

	@Test
	public void callersThatDoNotVerifyAreRefused() throws Exception {
		webLogin(activity, false);
		// With the tester token deleted, the assertNull at the end shows that none of the four
		// refused calls stored a token.
		SSOInterface.getDBHandler(activity).deleteToken("tester");
		assertFalse("not installed: no signature", verify(SsoServer.PARTNER_PACKAGE, "YOUR_CLIENT_ID"));
		install(SsoServer.PARTNER_PACKAGE, "another certificate");
		assertFalse("wrong client app hash", verify(SsoServer.PARTNER_PACKAGE, "YOUR_CLIENT_ID"));
		install("com.example.unregistered", new String(SsoServer.PARTNER_CERT, StandardCharsets.UTF_8));
		assertFalse("unregistered package", verify("com.example.unregistered", "YOUR_CLIENT_ID"));
		install(SsoServer.PARTNER_PACKAGE, new String(SsoServer.PARTNER_CERT, StandardCharsets.UTF_8));
		// Package and certificate match again here, so only the client id, which the server
		// answers without a token list, makes this call fail.
		assertFalse("reply without a token list", verify(SsoServer.PARTNER_PACKAGE, "CLIENT_WITHOUT_SESSIONS"));
		assertNull(SSOInterface.getDBHandler(activity).getValue("tester"));
	}

	@Test
	public void tokenSyncWithoutStoredTokensOpensTheWebLogin() throws Exception {
		Result result = new Result();
		// No webLogin ran, so the database holds no token to sync.
		new ThirdPartyAuthManager(activity, params(), result).startTokenSync();
		// The login page opens in a dialog; waiting until it shows keeps the URL read below from
		// racing it.
		SsoTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		String url = shadowOf(SsoTestSupport.loginWindow()).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://login.service.example/sso/web/v1/login.do?") && url.contains("service_type=10"));
		// Nothing has been reported yet, as the flow now waits on the web page.
		assertNull(result.map);
	}

	@Test
	public void tokenSyncWithStoredTokensLogsInWithThem() throws Exception {
		// webLogin stores a token first, so the sync logs in with it instead of opening the page.
		webLogin(activity, false);
		Result result = new Result();
		new ThirdPartyAuthManager(activity, params(), result).startTokenSync();
		HashMap<String, String> map = result.await();
		assertEquals("0", map.get("error"));
		assertEquals("20", map.get("ist"));
		assertFalse("tokens reset before the sync", SSOInterface.getDBHandler(activity).getTokenList().get(0).getState());
	}

	@Test
	public void tokenSyncThatCannotLogInReportsFailure() throws Exception {
		// A stored token is inserted directly, without a web login, so the sync tries to log in
		// with it.
		SSOInterface.getDBHandler(activity).insertToken("tester", "S0", "stored", "Y", 1L, true, "", "", "");
		HashMap<String, String> p = params();
		// Without redirect_uri the login cannot go ahead, and the result must carry
		// COMMON_INVALID_PARAMETER's code.
		p.remove("redirect_uri");
		Result result = new Result();
		new ThirdPartyAuthManager(activity, p, result).startTokenSync();
		assertEquals(ErrorCode.COMMON_INVALID_PARAMETER.getCode(), result.await().get("error"));
	}
}
