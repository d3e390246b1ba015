/*
 * Forms report tags by putting "FIDO_" in front of a source name.
 */
package com.skplanet.fido.uaf.tidclient.util;

/** Tags of the FIDO client's remote error reports. */
public final class LogTags {

    private LogTags() {
    }

    /** The report tag for a source name, e.g. "FIDO_AuthenticatorProcessingException". */
    public static String tagFor(String source) {
        return "FIDO_" + source;
    }
}
