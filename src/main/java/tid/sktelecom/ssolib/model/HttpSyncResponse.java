/*
 * Holds a blocking HTTP request's result code and body, set by the requester and read by its
 * caller.
 */
package tid.sktelecom.ssolib.model;

/** Outcome of a blocking request: "OK", "FAIL" or "SSL_VERIFY_FAIL", and the answer's body. */
public class HttpSyncResponse {
	private String resultCode;
	private String result;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
