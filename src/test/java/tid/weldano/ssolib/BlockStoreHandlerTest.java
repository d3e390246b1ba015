/*
 * Checks how BlockStoreHandler uses the Block Store client. mergeSdkData writes the stored token,
 * PREF_DEVICE_ID and the given unified id under a tidSDKData object, keeps other top-level keys
 * already stored, and writes nothing when the key has no token. removeTidSdkData drops only that
 * object. A second test stores text that is not JSON and expects the merge to leave it in place
 * and upload a COMMON_ERROR_BLOCK_PUT error to StatLogServer.
 */
package tid.weldano.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StatLogServer;
import tid.sktelecom.ssolib.ErrorCode;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.preference.PrefStore;

/** Job 27 (Block Store): the SDK's restore data backed up, merged with other data, removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockStoreHandlerTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, true);
		// A token for tester and a device id are seeded so the restore data has known values to
		// check.
		SSOInterface.getDBHandler(activity).insertToken("tester", "S1", "tok-1", "Y", 1L, false, "", "", "");
		new PrefStore(activity).put("PREF_DEVICE_ID", "dev-1");
	}

	/**
	 * Idles the main looper first so anything already posted runs before the read, then idles
	 * again because the success listener is posted there; returns null if no answer came.
	 */
	private String stored() {
		shadowOf(Looper.getMainLooper()).idle();
		AtomicReference<String> bytes = new AtomicReference<>();
		Blockstore.getClient(activity).retrieveBytes().addOnSuccessListener(b -> bytes.set(new String(b, StandardCharsets.UTF_8)));
		shadowOf(Looper.getMainLooper()).idle();
		return bytes.get();
	}

	private void store(String text) {
		// Writes straight to Block Store, bypassing BlockStoreHandler, to set up existing data;
		// the returned task is ignored.
		Blockstore.getClient(activity).storeBytes(new StoreBytesData.Builder().setBytes(text.getBytes(StandardCharsets.UTF_8)).build());
	}

	@Test
	public void restoreDataIsStoredMergedAndRemoved() throws Exception {
		BlockStoreHandler.mergeSdkData(activity, "udid-1", "nobody");
		assertEquals("no token for the key: nothing stored", "", stored());

		BlockStoreHandler.mergeSdkData(activity, "udid-1", "tester");
		JSONObject data = new JSONObject(stored()).getJSONObject("tidSDKData");
		assertEquals("dev-1", data.getString("sdk_restore_device_id"));
		assertEquals("udid-1", data.getString("sdk_restore_unified_device_id"));
		assertEquals("tok-1", data.getString("sdk_restore_token"));

		// Another app's key sits beside an old SDK object; the merge must keep "app" and replace
		// the old restore data.
		store("{\"app\":\"keep\",\"tidSDKData\":{\"sdk_restore_token\":\"old\"}}");
		BlockStoreHandler.mergeSdkData(activity, "udid-2", "tester");
		JSONObject merged = new JSONObject(stored());
		assertEquals("keep", merged.getString("app"));
		// getString on a nested object yields its JSON text, so contains finds the new unified id
		// inside it.
		assertTrue(merged.getString("tidSDKData").contains("udid-2"));

		BlockStoreHandler.removeTidSdkData(activity);
		JSONObject removed = new JSONObject(stored());
		assertEquals("keep", removed.getString("app"));
		assertFalse(removed.has("tidSDKData"));
	}

	@Test
	public void unreadableStoredDataIsReportedToTheErrorLog() throws Exception {
		StatLogServer.install();
		StatLogServer.reset();
		store("{ not json }");
		BlockStoreHandler.mergeSdkData(activity, "udid-1", "tester");
		// Polls up to 15 s for the upload, idling the main looper between checks; if none arrives,
		// get(0) throws.
		long end = System.currentTimeMillis() + 15000;
		while (StatLogServer.UPLOADS.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		JSONObject error = new JSONObject(StatLogServer.UPLOADS.get(0).data.toString())
				.getJSONArray("errorList").getJSONObject(0).getJSONObject("error");
		assertEquals(ErrorCode.COMMON_ERROR_BLOCK_PUT.getCode(), error.getString("errorCode"));
		// The unreadable text is left as it was rather than overwritten.
		assertEquals("{ not json }", stored());
	}
}
