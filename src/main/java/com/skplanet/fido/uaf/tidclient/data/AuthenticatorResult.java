/*
 * AuthenticatorInfo exposes its two fields through getters only, with no setters or constructor;
 * its uriType can be tested with UriType.isConsumer.
 */
package com.skplanet.fido.uaf.tidclient.data;

/**
 * The authenticators an OIDC server lists for a user, each with the app it belongs to and the
 * kind of URI (consumer or provider) that app is reached by.
 */
public class AuthenticatorResult {

	public static class AuthenticatorInfo {
		private String uriType;
		private String appId;

		public String getUriType() {
			return uriType;
		}

		public String getAppId() {
			return appId;
		}
	}
}
