/*
 * Walks DeviceUtil's device id through one sequence on a single activity. Initialised with the
 * last flag true (a third-party app), it reads ANDROID_ID and stores nothing. With the flag false,
 * it stores the id in PREF_DEVICE_ID. A device id set in the SDK database then replaces what
 * getDeviceId returns.
 */
package tid.sktelecom.ssolib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.preference.PrefStore;

/** Job 27 (device id): the shared id of the token-owning app, else the stored id, else ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdTest {

	@Test
	public void deviceIdResolvesAndOnlyTheTokenOwningAppKeepsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		PrefStore pref = new PrefStore(activity);

		SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, true);
		assertEquals("a1b2c3", DeviceUtil.getDeviceId(activity));
		assertNull("a third-party app stores no device id", pref.getString("PREF_DEVICE_ID", null));

		SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, false);
		assertEquals("a1b2c3", DeviceUtil.getDeviceId(activity));
		assertEquals("a1b2c3", pref.getString("PREF_DEVICE_ID", null));
		// ANDROID_ID changes after the id was stored, yet resolveDeviceId must still return
		// "a1b2c3", so the stored id takes precedence over a fresh read.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
		assertEquals("a1b2c3", DeviceUtil.resolveDeviceId(activity, true));

		SSOInterface.getDBHandler(activity).setDeviceId("shared-id");
		assertEquals("shared-id", DeviceUtil.getDeviceId(activity));
	}
}
