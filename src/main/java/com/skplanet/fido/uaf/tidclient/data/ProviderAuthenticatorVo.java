/*
 * A plain mutable holder. authenticatorIndex defaults to 0, which by the numbering above means
 * fingerprint, so an index that was never set reads as a fingerprint key.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** One FIDO key an app holds: its user and the authenticator (0 fingerprint, 1 PIN). */
public class ProviderAuthenticatorVo {

	private String userName;
	private int authenticatorIndex;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(int authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
}
