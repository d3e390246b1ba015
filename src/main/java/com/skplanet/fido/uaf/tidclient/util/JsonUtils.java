/*
 * Null-tolerant JSON readers over org.json. The String overloads parse the text and fall back to 0
 * or "" on any JSONException, including a type mismatch. The JSONObject overloads return 0, "" or
 * null when the object is null or the key is missing or JSON null, but let a type mismatch throw.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static int getJsonInt(String jsonStr, String key) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			return getJsonInt(obj, key);

		} catch (JSONException e) {
			return 0;
		}
	}

	public static String getJsonString(String jsonStr, String key) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			return getJsonString(obj, key);

		} catch (JSONException e) {
			return "";
		}
	}

	/*
	 * JSON Data 형식에서 JSONArray 데이터를 구한다
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
		JSONArray r = null;

		if (json != null) {
			if (!json.isNull(key)) {
				r = json.getJSONArray(key);
			}
		}

		return r;
	}

	public static String getJsonString(JSONObject json, String key) throws JSONException {
		String r = "";

		if (json != null) {
			if (!json.isNull(key)) {
				r = json.getString(key);
			}
		}

		return r;
	}

	public static int getJsonInt(JSONObject json, String key) throws JSONException {
		int r = 0;

		if (json != null) {
			if (!json.isNull(key)) {
				r = json.getInt(key);
			}
		}

		return r;
	}

	/**
	 * Only a JSON object counts, so array text such as "[1]" returns false.
	 */
	public static boolean isValidJson(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr))
			return false;

		try {
			new JSONObject(jsonStr);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
