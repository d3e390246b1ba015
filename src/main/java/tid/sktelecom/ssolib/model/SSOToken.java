/*
 * Value of one stored token, with no setters: it is built by DBHandler from table columns, or
 * filled by JSON parsing of a sync reply.
 */
package tid.sktelecom.ssolib.model;

/** A stored SSO token of one login id. */
public class SSOToken {
	private String loginId;
	private String sessionId;
	private String token;
	/**
	 * realYN and the two verified flags stay as text, exactly as the store and the JSON carry
	 * them.
	 */
	private String realYN;
	/**
	 * Milliseconds or not, this long is the sort key of DBHandler.getTokenList, newest first.
	 */
	private long issueDate;
	/** True once a sync with the token-owning app has confirmed the token. */
	private boolean state;
	private String mdnId;
	private String emailVerifiedYN;
	private String mdnVerifiedYN;

	public SSOToken(String loginId, String sessionId, String token, String realYN, long issueDate, boolean state,
			String mdnId, String emailVerifiedYN, String mdnVerifiedYN) {
		this.loginId = loginId;
		this.sessionId = sessionId;
		this.token = token;
		this.realYN = realYN;
		this.issueDate = issueDate;
		this.state = state;
		this.mdnId = mdnId;
		this.emailVerifiedYN = emailVerifiedYN;
		this.mdnVerifiedYN = mdnVerifiedYN;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getToken() {
		return token;
	}

	public String getRealYN() {
		return realYN;
	}

	public long getIssueDate() {
		return issueDate;
	}

	public boolean getState() {
		return state;
	}

	public String getMdnId() {
		return mdnId;
	}

	public String getEmailVerifiedYN() {
		return emailVerifiedYN;
	}

	public String getMdnVerifiedYN() {
		return mdnVerifiedYN;
	}
}
