/*
 * A fixed set of SDK results, each pairing the text code a caller finds in a result map with a
 * readable description. SSOInterface sets its static lastErrorCode to one of these and reports
 * both strings when a flow fails.
 */
package tid.sktelecom.ssolib;

/**
 * Result codes of the SDK. The code text is what a result map carries under "error" ("0" on
 * success) and the description what it carries under "error_description".
 */
public enum ErrorCode {
	/**
	 * Only this constant's code, "0", marks success. finishLogin writes it into every successful
	 * answer, and the auto-login wrapper tests for it.
	 */
	COMMON_SUCCESS("0", "success"),
	COMMON_NOT_INITIALIZED("1001", "SDK is not initialized"),
	COMMON_INVALID_PARAMETER("1002", "client_id or redirect_uri is missing"),
	COMMON_NO_TOKEN("1003", "no SSO token is stored for the login id"),
	COMMON_STATE_MISMATCH("1004", "state of the answer differs from the request"),
	COMMON_USER_CLOSE("1500", "login window closed by the user"),
	COMMON_USER_CANCEL("3114", "login cancelled by the user"),
	COMMON_NETWORK_ERROR("6001", "network error"),
	COMMON_SSL_VERIFY_FAIL("6002", "server certificate is not trusted"),
	WEBVIEW_CONNECTION_ERROR("6003", "login page could not be loaded"),
	COMMON_ERROR_BLOCK_PUT("9001", "Block Store write failed");

	private final String code;
	private final String description;

	ErrorCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
