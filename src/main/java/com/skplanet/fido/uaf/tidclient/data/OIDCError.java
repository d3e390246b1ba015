/*
 * Code and message are fixed at construction. responseMessage is optional and set afterwards
 * through a setter that returns this so the calls can chain, as in new OIDCError(code,
 * msg).setResponseMessage(body).
 */
package com.skplanet.fido.uaf.tidclient.data;

/**
 * A failure handed to the FIDO result and consent callbacks: a code, a message and, when the
 * failure came with one, the raw response.
 */
public class OIDCError {

	private final int code;
	private final String message;
	private String responseMessage;

	public OIDCError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public OIDCError setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
		return this;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
}
