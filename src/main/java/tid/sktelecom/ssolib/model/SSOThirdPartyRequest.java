/*
 * Serialized to JSON by SSOBaseModel under its snake_case field names; server_url and timestamp
 * can be set, but are read back only through that JSON.
 */
package tid.sktelecom.ssolib.model;

/** What a third-party app asks the token-owning app for in a token sync. */
public class SSOThirdPartyRequest extends SSOBaseModel {
	private String client_id;
	private String client_secret;
	private String nonce;
	private String server_url;
	private String timestamp;

	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	public String getClientSecret() {
		return client_secret;
	}

	public void setClientSecret(String clientSecret) {
		this.client_secret = clientSecret;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setServerUrl(String serverUrl) {
		this.server_url = serverUrl;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
