/*
 * Checks, in a fixed order, the fields an SDK server request must carry, and logs the first one
 * found missing under the API path.
 */
package tid.sktelecom.ssolib.common;

import android.text.TextUtils;

import tid.sktelecom.ssolib.model.SSORequest;

/** Checks that a request carries what the server needs before it is sent. */
public class RequestValidator {
	public static boolean validate(SSORequest req, String apiPath) {
		String missing = null;
		// A null request, or a path that does not start with "/", fails the whole request; after
		// that the checks stop at the first gap, so only one field name is ever logged.
		if (req == null || apiPath == null || !apiPath.startsWith("/")) {
			missing = "request";
		} else if (req.getOidc() == null || TextUtils.isEmpty(req.getOidc().get("client_id"))) {
			missing = "client_id";
		} else if (TextUtils.isEmpty(req.getBodyData().getClientAppName())) {
			missing = "client_app_name";
		} else if (TextUtils.isEmpty(req.getBodyData().getSessionKey())) {
			missing = "session_key";
		} else if (TextUtils.isEmpty(req.getBodyData().getUnifiedDeviceId())) {
			missing = "unified_device_id";
		} else if (TextUtils.isEmpty(req.getBodyData().getTimestamp())) {
			missing = "timestamp";
		}
		if (missing != null) {
			SsoLog.warn(apiPath + ": " + missing + " is missing");
		}
		return missing == null;
	}
}
