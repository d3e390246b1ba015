/*
 * Sends HTTP requests to SsoServer through both requesters and checks the result code each
 * reports. A good JSON reply gives OK with its body, a missing path or an HTML page gives FAIL,
 * and a server certificate missing from the trust store gives SSL_VERIFY_FAIL. The async helper
 * keeps running the main looper until its listener answers. It records whether the answer came on
 * the main thread, and every call asserts that it did.
 */
package tid.sktelecom.ssolib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.SsoServer;
import tid.sktelecom.ssolib.model.HttpSyncResponse;

/** Job 24: HttpRequester (async, answered on the caller's looper) and SyncHttpRequester (blocking). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequesterTest {
	/**
	 * The request parameters for every call except the GET test, which passes its own.
	 */
	private static final String BODY = "{\"client_id\":\"YOUR_CLIENT_ID\"}";

	@Before
	public void setUp() throws Exception {
		SsoServer.install();
	}

	/** code, body or error of one HttpRequester request, as its listener heard them on the main thread. */
	private static String[] request(String path) throws InterruptedException {
		return request(path, HttpRequester.RequestType.SEND_TYPE_JSON, BODY);
	}

	/**
	 * Returns the code, then the body or the error's cause as text, then "true" or "false" for
	 * whether the listener ran on the main looper.
	 */
	private static String[] request(String path, HttpRequester.RequestType type, String body) throws InterruptedException {
		AtomicReference<String[]> heard = new AtomicReference<>();
		HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication());
		requester.putParams(body);
		requester.request(path, type, new ResultHandler(new HttpResultListener() {
			@Override
			public void onResult(String code, String result) {
				heard.set(new String[]{code, result, String.valueOf(Looper.myLooper() == Looper.getMainLooper())});
			}

			@Override
			public void onError(String code, RequestError error) {
				heard.set(new String[]{code, String.valueOf(error.getCause()), String.valueOf(Looper.myLooper() == Looper.getMainLooper())});
			}
		}));
		// Polls for up to 15 s: idling the main looper runs a posted callback, and the sleep gives
		// the request time to finish. If nothing arrives, heard.get() stays null and the assertion
		// below throws NullPointerException.
		long end = System.currentTimeMillis() + 15000;
		while (heard.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("true", heard.get()[2]);
		return heard.get();
	}

	private static HttpSyncResponse execute(String path) {
		SyncHttpRequester requester = new SyncHttpRequester(RuntimeEnvironment.getApplication());
		requester.setUrl(path);
		requester.putParams(BODY);
		return requester.execute();
	}

	/** Runs the request with a trust store that does not hold the stand-in's certificate. */
	private static <T> T untrusted(Supplier<T> request) {
		String store = System.getProperty("javax.net.ssl.trustStore");
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		// Points the JVM at the JDK's default cacerts (default password changeit), which does not
		// hold the local server's certificate, so the handshake is expected to fail.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			return request.get();
		} finally {
			// Restored in finally, so a failing request cannot leave later tests on the wrong
			// trust store.
			System.setProperty("javax.net.ssl.trustStore", store);
			System.setProperty("javax.net.ssl.trustStorePassword", password);
		}
	}

	@Test
	public void httpRequesterGetsJsonAndReportsFailures() throws Exception {
		String[] ok = request("/sso/api/v1/publickey.do");
		assertEquals("OK", ok[0]);
		assertTrue(ok[1], ok[1].startsWith("{") && ok[1].contains("\"kid\":"));
		assertEquals("FAIL", request("/sso/api/v1/none.do")[0]);
		// An absolute URL instead of a path; it returns an HTML page, so the JSON requester must
		// report FAIL with a "not JSON" message.
		String[] page = request("https://login.service.example/sso/web/v1/app2web.do");
		assertEquals("FAIL", page[0]);
		assertTrue(page[1], page[1].contains("not JSON"));
		// request throws the checked InterruptedException, which Supplier cannot, so it is
		// wrapped.
		String[] ssl = untrusted(() -> {
			try {
				return request("/sso/api/v1/publickey.do");
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("SSL_VERIFY_FAIL", ssl[0]);
	}

	@Test
	public void syncHttpRequesterGetsJsonAndReportsFailures() {
		HttpSyncResponse ok = execute("/sso/api/v1/publickey.do");
		assertEquals("OK", ok.getResultCode());
		assertTrue(ok.getResult().contains("\"exponent\":\"AQAB\""));
		HttpSyncResponse missing = execute("/sso/api/v1/none.do");
		assertEquals("FAIL", missing.getResultCode());
		// A failed blocking request carries no body.
		assertNull(missing.getResult());
		assertEquals("SSL_VERIFY_FAIL", untrusted(() -> execute("/sso/api/v1/publickey.do")).getResultCode());
	}

	@Test
	public void getSendsItsParametersEncodedInTheUrl() throws Exception {
		// The state value holds &, =, a space and +. Finding it unchanged in the returned form
		// shows that GET encoded each parameter in the query, so no character split or altered
		// another.
		String[] page = request("/sso/web/v1/login.do", HttpRequester.RequestType.SEND_TYPE_GET,
				"{\"client_id\":\"YOUR_CLIENT_ID\",\"redirect_uri\":\"http://sample.com\",\"state\":\"a&b=c d+e\"}");
		assertEquals("OK", page[0]);
		// &amp; is how the page escapes & in HTML; the value itself is still a&b=c d+e.
		assertTrue(page[1], page[1].contains("name=\"state\" value=\"a&amp;b=c d+e\""));
	}
}
