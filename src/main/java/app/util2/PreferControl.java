/*
 * Each instance wraps the app's default SharedPreferences, so every instance reads and writes the
 * same store.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldano.ytpoc.ApplicationClass;

/** The app's settings: one SharedPreferences store, read and written by key. */
public class PreferControl {

	private final SharedPreferences prefs;

	public PreferControl(Context context) {
		// Taking the application context means an activity passed in is not held by this object.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/** The store of the running app, whose context ApplicationClass keeps. */
	public static PreferControl getInstance() {
		return new PreferControl(ApplicationClass.getContext());
	}

	/** The stored text, or "" when the key has none. */
	public String getPrefer(String key) {
		return getPrefer(key, "");
	}

	public String getPrefer(String key, String defValue) {
		// getString throws ClassCastException when the key holds a value of another type, such as
		// a boolean.
		return prefs.getString(key, defValue);
	}

	public boolean getPrefer(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void setPrefer(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the store is saved.
		prefs.edit().putString(key, value).commit();
	}

	public void setPrefer(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
