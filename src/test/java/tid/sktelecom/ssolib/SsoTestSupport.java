package tid.sktelecom.ssolib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

import tid.sktelecom.ssolib.http.SSOWebView;

/** What the SSO tests share: the app's OIDC values, waiting for results, and the WebView's part of a login. */
public final class SsoTestSupport {
	private SsoTestSupport() {
	}

	/** The OIDC values SsoLoginManager sends. */
	static HashMap<String, String> params() {
		// A fresh map on each call, so a test can change one entry, such as redirect_uri or state,
		// without affecting other tests.
		HashMap<String, String> p = new HashMap<>();
		p.put("client_id", "YOUR_CLIENT_ID");
		p.put("client_secret", "secret-from-app-server");
		p.put("redirect_uri", "http://sample.com");
		p.put("scope", "openid");
		p.put("response_type", "id_token");
		p.put("state", "st-1");
		p.put("nonce", "n-1");
		return p;
	}

	/** Keeps the result map and the thread it came on. */
	static final class Result implements SSOInterface.ResultCallback {
		/**
		 * Both fields are volatile because they may be written on a thread other than the one
		 * polling in await.
		 */
		volatile HashMap<String, String> map;
		volatile boolean onMain;

		@Override
		public void onResult(HashMap<String, String> result) {
			// The thread is recorded before the map is set. await stops as soon as map is non-null
			// and then reads onMain, so it must already be up to date.
			onMain = Looper.myLooper() == Looper.getMainLooper();
			map = result;
		}

		/**
		 * Waits for a result and fails unless onResult ran on the main thread.
		 */
		HashMap<String, String> await() throws InterruptedException {
			SsoTestSupport.await(() -> map != null);
			assertTrue("result delivered on the main thread", onMain);
			return map;
		}
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Each pass runs the tasks queued on the main looper and then sleeps briefly, so
		// background work such as server calls can finish. After 15 seconds the assertion fails
		// the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The SSOWebView of the login window on screen. */
	public static SSOWebView loginWindow() {
		// The latest dialog must be showing. A dismissed one means no login window is currently
		// open.
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue("login window shown", window != null && window.isShowing());
		// The SSOWebView is taken to be the first child of the dialog's content frame.
		return (SSOWebView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page the login window loaded, fetched from the server as the WebView would. */
	public static String page(SSOWebView web) throws Exception {
		// The page is fetched again by URL, so every call makes a new request to the server.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Does the WebView's part of a web login: fills in the page's form, submits it and hands the redirect to the view's client. */
	public static void submitLoginPage(String loginId, String password, boolean autoLogin) throws Exception {
		SSOWebView web = loginWindow();
		String page = page(web);
		// The login id and password go in as given, not URL-encoded, which holds for the plain
		// values the tests pass.
		StringBuilder form = new StringBuilder("login_id=" + loginId + "&password=" + password + (autoLogin ? "&auto_login_yn=Y" : ""));
		// The pattern expects the attributes in the order type, name, value, and names made of
		// word characters only.
		Matcher m = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find()) {
			// Each hidden value has its &amp; turned back into & and is then URL-encoded, so a
			// value such as "st 1+2=3&4" is posted exactly as the server wrote it.
			form.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2).replace("&amp;", "&"), StandardCharsets.UTF_8));
		}
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find());
		// The form action may be relative, so it is resolved against the URL the window loaded.
		HttpURLConnection c = (HttpURLConnection) new URL(new URL(shadowOf(web).getLastLoadedUrl()), action.group(1)).openConnection();
		// Redirects are not followed, so the Location header stays readable. That header is the
		// URL the WebView would have been sent to.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		String location = c.getHeaderField("Location");
		// The client must claim the redirect by returning true. That is how the SDK picks up the
		// login answer.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
	}

	/** A web ID/PW login of the test user through SSOInterface.login; its token is then stored. */
	static HashMap<String, String> webLogin(android.app.Activity activity, boolean autoLogin) throws Exception {
		// The login always uses the test user and the correct password, so the result is a success
		// unless the server refuses it.
		Result result = new Result();
		new SSOInterface().login(activity, params(), result);
		submitLoginPage("tester", "secret1", autoLogin);
		return result.await();
	}
}
