/*
 * Pairs a status code and message, fixed at construction, with result fields set afterwards. The
 * one-argument constructor takes the message from AuthenticatorStatus.getMessage, so
 * AuthorizeResult(OK) has code 0 and message "OK". The two-argument form keeps the given text
 * instead. callBackCode, accessToken, clientId and detailCode stay null until their setters are
 * called.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/**
 * Result of an authorize (login) handed to the consumer's login callback: the status, and the
 * callback code or the access token and client id the web side returned.
 */
public class AuthorizeResult {

	/**
	 * code and message are final, so a different status needs a new object.
	 */
	private final int code;
	private final String message;
	private String callBackCode;
	private String accessToken;
	private String clientId;
	private String detailCode;

	public AuthorizeResult(AuthenticatorStatus status) {
		this(status, AuthenticatorStatus.getMessage(status.getCode()));
	}

	public AuthorizeResult(AuthenticatorStatus status, String message) {
		this.code = status.getCode();
		this.message = message;
	}

	/** 0 (AuthenticatorStatus.OK) on success. */
	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getCallBackCode() {
		return callBackCode;
	}

	public void setCallBackCode(String callBackCode) {
		this.callBackCode = callBackCode;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}
}
