/*
 * Wraps Gson to turn JSON text into objects and back. fromJson calls postProcess on any
 * SSOBaseResult it produces, and on a parse failure it logs a warning and returns null.
 * fromJsonList lets Gson's exceptions reach the caller.
 */
package tid.sktelecom.ssolib.common;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import tid.sktelecom.ssolib.model.SSOBaseResult;

public class JsonUtil {

	static private String defaultCode;
	static private String noResultValue;

	static { defaultCode = "0";noResultValue = "NO_RESULT";}

	public static<T> T fromJson(String jsonData, Class<T> clazz) {
		T result = null;
		try {
            result = new Gson().fromJson(jsonData, clazz);

			if( result instanceof SSOBaseResult ) {
				((SSOBaseResult)result).postProcess();
			}
		} catch (Exception e) {
			SsoLog.warn(e.getMessage());
		}

		return result;			
	}

	/**
	 * Gson fills an array type, and Arrays.asList wraps it as a fixed-size list backed by that
	 * array, so add and remove throw.
	 */
	public final static<T> List<T>  fromJsonList(String json,
            Class<T[]> clazz)
    {
        T[] arr;
        Gson gson = new Gson();
        arr = gson.fromJson(json, clazz);
        return arr == null ? null : Arrays.asList(arr);
    }

	/**
	 * A serialisation failure is logged and gives null instead of throwing.
	 */
	public static String toJson(Object obj) {
		String jsonData = null;
		try {
            jsonData = new Gson().toJson(obj);
		} catch (Exception e) {
			SsoLog.warn(e.toString());
		}

		return jsonData;
	}
}
