/*
 * Serializes any subclass to JSON through JsonUtil, using its fields as they stand.
 */
package tid.sktelecom.ssolib.model;

import tid.sktelecom.ssolib.common.JsonUtil;

/** A request model; its field names are the JSON keys the server reads. */
public class SSOBaseModel {
	public String getJsonString() {
		return JsonUtil.toJson(this);
	}
}
