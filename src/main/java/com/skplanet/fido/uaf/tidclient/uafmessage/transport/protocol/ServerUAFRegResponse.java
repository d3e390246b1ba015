/*
 * Read-only view of the server's JSON answer. Only location can be changed after parsing; every
 * other field keeps what the JSON gave.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

/**
 * The FIDO server's answer to a UAF response (the ServerResponse of the UAF HTTP transport):
 * statusCode (1200 OK, 1202 accepted pending the user's web consent, 14xx/1500 errors), the
 * location of the result, the transaction and, when the server wants another operation, the
 * newUAFRequest.
 */
public class ServerUAFRegResponse {

	private int statusCode;
	private String description;
	private String location;
	private String transactionId;
	/**
	 * Null when the JSON carries no newUAFRequest, which is the case whenever the server wants no
	 * further operation.
	 */
	private FidoChallengeData newUAFRequest;

	public int getStatusCode() {
		return statusCode;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * The only setter, so code can fill in or replace the result's location after the response has
	 * been read.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public FidoChallengeData getNewUAFRequest() {
		return newUAFRequest;
	}
}
