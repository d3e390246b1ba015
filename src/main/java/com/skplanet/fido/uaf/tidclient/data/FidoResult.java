/*
 * A plain mutable holder; statusCode defaults to 0 and the two strings to null until set.
 */
package com.skplanet.fido.uaf.tidclient.data;

/**
 * A FIDO result as the requesting app receives it: the result location (or callback code), the
 * server's status code and the transaction.
 */
public class FidoResult {

	private String location;
	/**
	 * An unset value reads as 0, the same as a status of 0.
	 */
	private int statusCode;
	private String transactionId;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
