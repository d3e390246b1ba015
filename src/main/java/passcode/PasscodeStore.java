/*
 * Saves and reads one hashed passcode under the key "passcode" in the private FidoPasscode
 * preferences file.
 */
package passcode;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the hashed FIDO passcode in the app's private preferences. */
public class PasscodeStore {
    private final SharedPreferences prefs;

    private PasscodeStore(Context context) {
        prefs = context.getSharedPreferences("FidoPasscode", Context.MODE_PRIVATE);
    }

    /** A new wrapper on every call; the preferences hold the state. */
    public static PasscodeStore getInstance(Context context) {
        return new PasscodeStore(context);
    }

    public void savePasscode(String hashedPasscode) {
        // commit writes before it returns, unlike apply, and a later save replaces the earlier
        // hash.
        prefs.edit().putString("passcode", hashedPasscode).commit();
    }

    /** Null until a passcode has been saved. */
    public String getSavedPasscode() {
        return prefs.getString("passcode", null);
    }
}
