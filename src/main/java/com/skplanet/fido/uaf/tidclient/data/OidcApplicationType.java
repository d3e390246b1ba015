/*
 * SCHEME is the only constant, so a switch over this type has a single case.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** How the OIDC server returns to the application: here through its URL scheme. */
public enum OidcApplicationType {
	SCHEME
}
