/*
 * Fluent holder of two prepare-request options. Each setter stores its value and returns this, so
 * the calls can be chained.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;

/**
 * Options of a prepare request: how the OIDC server returns to the application and whether only
 * the provider's authenticators may be offered.
 */
public class PrepareRequestBuilder {

	/**
	 * Stays null until setOIDCApplicationType is called.
	 */
	private OidcApplicationType oidcApplicationType;
	/**
	 * Stays false unless setOnlyProviderAuthenticator(true) is called.
	 */
	private boolean onlyProviderAuthenticator;

	public PrepareRequestBuilder setOIDCApplicationType(OidcApplicationType oidcApplicationType) {
		this.oidcApplicationType = oidcApplicationType;
		return this;
	}

	public PrepareRequestBuilder setOnlyProviderAuthenticator(boolean onlyProviderAuthenticator) {
		this.onlyProviderAuthenticator = onlyProviderAuthenticator;
		return this;
	}
}
