/*
 * Reads and writes string values in one private SharedPreferences file, opened through the
 * application context.
 */
package tid.sktelecom.ssolib.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences (device id, the server's RSA public key). */
public class PrefStore {
	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("tid_sso_pref", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void put(String key, String value) {
		// commit() writes synchronously, so the value is on disk when put returns, and the calling
		// thread waits until then.
		prefs.edit().putString(key, value).commit();
	}
}
