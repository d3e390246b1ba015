/*
 * Request body that SSOBaseModel serializes, with its field names as the JSON keys. device_info
 * and body_data start as empty objects, so callers fill them through the getters, while oidc stays
 * null until it is set.
 */
package tid.sktelecom.ssolib.model;

import java.util.HashMap;

import tid.sktelecom.ssolib.common.JsonUtil;

/** Request of the SDK's server APIs: client type, OIDC values, device info and body data. */
public class SSORequest extends SSOBaseModel {
	private String client_type;
	/**
	 * RequestValidator requires a non-null map with a non-empty "client_id".
	 */
	private HashMap<String, String> oidc;
	private DeviceInfo device_info = new DeviceInfo();
	private BodyData body_data = new BodyData();

	public static class DeviceInfo {
		/**
		 * DeviceInfo has setters only, so its values are read back only through the request's
		 * JSON.
		 */
		private String imei;
		private String device_id;
		private String app_name;

		public void setImei(String imei) {
			this.imei = imei;
		}

		public void setDeviceId(String deviceId) {
			this.device_id = deviceId;
		}

		public void setAppName(String appName) {
			this.app_name = appName;
		}
	}

	/**
	 * RequestValidator requires client_app_name, session_key, unified_device_id and timestamp to
	 * be non-empty; kid and client_app_hash are not checked.
	 */
	public static class BodyData {
		private String client_app_name;
		private String kid;
		private String unified_device_id;
		private String session_key;
		private String client_app_hash;
		private String timestamp;

		public String getClientAppName() {
			return client_app_name;
		}

		public void setClientAppName(String clientAppName) {
			this.client_app_name = clientAppName;
		}

		public void setKID(String kid) {
			this.kid = kid;
		}

		public String getUnifiedDeviceId() {
			return unified_device_id;
		}

		public void setUnifiedDeviceId(String unifiedDeviceId) {
			this.unified_device_id = unifiedDeviceId;
		}

		public String getSessionKey() {
			return session_key;
		}

		public void setSessionKey(String sessionKey) {
			this.session_key = sessionKey;
		}

		public void setClientAppHash(String clientAppHash) {
			this.client_app_hash = clientAppHash;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
	}

	public void setClientType(String clientType) {
		this.client_type = clientType;
	}

	public HashMap<String, String> getOidc() {
		return oidc;
	}

	public void setOidc(HashMap<String, String> oidc) {
		this.oidc = oidc;
	}

	public DeviceInfo getDeviceInfo() {
		return device_info;
	}

	public BodyData getBodyData() {
		return body_data;
	}

	/** A deep copy, made through the request's JSON. */
	@Override
	public SSORequest clone() {
		// Serializing and then parsing copies the nested map and objects too, so changes to the
		// copy leave this request untouched.
		return JsonUtil.fromJson(getJsonString(), SSORequest.class);
	}
}
