/*
 * Thin wrapper over the app's default SharedPreferences; getInstance builds a new wrapper on every
 * call. Typed getters and named accessors keep the duplication flag, the passcode failure count
 * and the advertising ID under fixed keys. All writes go through putValue, which commits
 * synchronously.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefStore {

	private SharedPreferences prefs;

	private PrefStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static PrefStore getInstance(Context context) {
		return new PrefStore(context);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * Only String, Integer and Boolean values are stored. A null value returns without writing,
	 * and any other type commits an empty edit.
	 */
	public void putValue(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			return;
		}

		if (value instanceof String) {
			editor.putString(key, value.toString());
		} else if (value instanceof Integer) {
			editor.putInt(key, (int) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (boolean) value);
		}
		editor.commit();
	}

	public void setDuplicationEnabled(boolean isEnable) {
		putValue("PREF_FIDO_ENABLE_FIDO_DUPLICATION", isEnable);
	}

	public void setPasscodeFailCount(int value) {
		putValue("PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT", value);
	}

	public void setAdId(String adId) {
		putValue("PREF_PROVIDER_ADID", adId);
	}

	public boolean isDuplicationEnabled() {
		return getBoolean("PREF_FIDO_ENABLE_FIDO_DUPLICATION", false);
	}

	public int getPasscodeFailCount() {
		return getInt("PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT");
	}

	/**
	 * Returns null until setAdId has stored a value.
	 */
	public String getAdId() {
		return getString("PREF_PROVIDER_ADID");
	}
}
