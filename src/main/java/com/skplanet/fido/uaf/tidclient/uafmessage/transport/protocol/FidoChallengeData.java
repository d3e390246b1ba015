/*
 * Plain data holder with getters only and no setters or constructor. Its field names match the
 * JSON keys of the class comment, so renaming a field, even to fit Java style, stops that key from
 * being read.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

import java.util.List;

/**
 * A FIDO operation the server asks for next (ServerUAFRegResponse.newUAFRequest):
 * {"op":"reg","amr":"pin","transaction_id":"…","authenticators":[{"username":"…"}]}.
 */
public class FidoChallengeData {

	private String op;
	private String amr;
	private String transaction_id;
	/**
	 * Null when the JSON has no authenticators array, so check it before indexing the first entry.
	 */
	private List<Authenticator> authenticators;

	public String getOp() {
		return op;
	}

	public String getAmr() {
		return amr;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public List<Authenticator> getAuthenticators() {
		return authenticators;
	}

	/** The user a FIDO operation is for. */
	public static class Authenticator {
		private String username;

		public String getUsername() {
			return username;
		}
	}
}
