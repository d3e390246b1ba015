/*
 * Collects a provider's keys in a list created once and only ever appended to. toString serializes
 * the whole object, sdkVersion and keyInformation, to JSON with Gson.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/** The FIDO data of a provider app: its SDK version and the keys it holds. */
public class ProviderFidoData {

	private String sdkVersion;
	private final List<ProviderAuthenticatorVo> keyInformation = new ArrayList<>();

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public List<ProviderAuthenticatorVo> getKeyInformation() {
		return keyInformation;
	}

	/** Adds one key; called once per key. */
	public void setKeyInformation(ProviderAuthenticatorVo authenticatorVo) {
		// Appends rather than replaces, so passing the same key twice stores it twice.
		// getKeyInformation returns this same list, not a copy.
		keyInformation.add(authenticatorVo);
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
