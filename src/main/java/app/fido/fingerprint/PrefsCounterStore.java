/*
 * Persists the counters in the private preferences file AuthenticatorData: one RegCounter entry
 * and a SignCounter entry per key name, all reading 0 when absent.
 */
package app.fido.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsCounterStore implements CounterStore {

    /**
     * Static, so each new store replaces the handle used by every instance.
     */
    private static SharedPreferences prefs;

    public PrefsCounterStore(Context context) {
        prefs = context.getSharedPreferences("AuthenticatorData", Context.MODE_PRIVATE);
    }

    @Override
    public boolean updateSignCounter(String keyName, long counter) {
        long signCounter = prefs.getLong("SignCounter" + keyName, 0);
        // Counters only rise: with 5 stored, 5 returns false and 6 is written; a first update to 0
        // also fails.
        if (signCounter >= counter) {
            return false;
        }
        prefs.edit().putLong("SignCounter" + keyName, counter).apply();
        return true;
    }

    @Override
    public void removeSignCounter(String keyName) {
        prefs.edit().remove("SignCounter" + keyName).apply();
    }

    @Override
    public long getSignCounter(String keyName) {
        return prefs.getLong("SignCounter" + keyName, 0);
    }

    @Override
    public boolean updateRegCounter(long counter) {
        long regCounter = prefs.getLong("RegCounter", 0);
        if (regCounter >= counter) {
            return false;
        }
        prefs.edit().putLong("RegCounter", counter).apply();
        return true;
    }

    @Override
    public long getRegCounter() {
        return prefs.getLong("RegCounter", 0);
    }

}
