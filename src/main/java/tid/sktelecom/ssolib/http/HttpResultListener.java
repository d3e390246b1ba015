/*
 * Callback pair through which an HTTP request reports either a result code with the answer body,
 * or an error code with a RequestError holding the cause and the URL.
 */
package tid.sktelecom.ssolib.http;

/** Result of an HttpRequester request: "OK" and the answer, or "FAIL"/"SSL_VERIFY_FAIL" and why. */
public interface HttpResultListener {
	void onResult(String code, String result);

	void onError(String code, RequestError error);

	/** The failure of a request and its URL. */
	public static class RequestError {
		private final Throwable cause;
		private final String url;

		public RequestError(Throwable cause, String url) {
			this.cause = cause;
			this.url = url;
		}

		public Throwable getCause() {
			return cause;
		}

		public String getUrl() {
			return url;
		}
	}
}
