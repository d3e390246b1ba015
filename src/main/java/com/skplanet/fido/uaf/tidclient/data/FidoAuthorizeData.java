/*
 * Parses the challenge JSON with Gson into a temporary instance and copies its fields across.
 * Afterwards amr and authenticators are never null, while op and transaction_id may be. popArm
 * consumes amr from the front, getNextArm peeks into what remains, and getUserName reads the first
 * authenticator.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.FidoChallengeData;

import java.util.ArrayList;
import java.util.List;

/**
 * The FIDO challenge another app sends with INTENT_FIDO_CHALLENGE:
 * {"op":"reg|auth|dereg","amr":["fpt","pin"],"transaction_id":"…","authenticators":[{"username":"…"}]}.
 * The amr list is the order in which authenticators are tried; popArm consumes it.
 */
public class FidoAuthorizeData {

	private String op;
	private List<String> amr;
	/**
	 * Gson binds by field name, so this name must stay equal to the JSON key "transaction_id".
	 */
	private String transaction_id;
	private List<FidoChallengeData.Authenticator> authenticators;

	public FidoAuthorizeData(String challengeJson) {
		FidoAuthorizeData data = null;
		try {
			data = new Gson().fromJson(challengeJson, FidoAuthorizeData.class);
		} catch (JsonSyntaxException e) {
			// an unreadable challenge is a challenge without authenticators
		}
		// Also null when Gson returns no object; in both cases the fields keep their defaults, and
		// the lists below become empty.
		if (data != null) {
			op = data.op;
			amr = data.amr;
			transaction_id = data.transaction_id;
			authenticators = data.authenticators;
		}
		if (amr == null) {
			amr = new ArrayList<>();
		}
		if (authenticators == null) {
			authenticators = new ArrayList<>();
		}
	}

	/** Takes the next authenticator type off the list; "" when none is left. */
	public String popArm() {
		// Mutates the list: ["fpt","pin"] yields "fpt", then "pin", then "" on every later call.
		return amr.isEmpty() ? "" : amr.remove(0);
	}

	/** The authenticator type at index without taking it; null when there is none. */
	public String getNextArm(int index) {
		// The index counts from the front of what popArm has left, so after one pop of
		// ["fpt","pin"], getNextArm(0) is "pin". A negative index throws
		// IndexOutOfBoundsException.
		return index < amr.size() ? amr.get(index) : null;
	}

	public List<FidoChallengeData.Authenticator> getAuthenticators() {
		return authenticators;
	}

	public String getOp() {
		return op;
	}

	public String getTransactionId() {
		return transaction_id;
	}

	public String getUserName() {
		// Only the first authenticator's username is read; any others are ignored here.
		return authenticators.isEmpty() ? null : authenticators.get(0).getUsername();
	}
}
