/*
 * isConsumer compares without regard to case, so "Consumer" matches and null gives false.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** Kinds of URI an authenticator's app is reached by. */
public final class UriType {

	public static final String CONSUMER = "consumer";

	public static boolean isConsumer(String uriType) {
		return CONSUMER.equalsIgnoreCase(uriType);
	}
}
