/*
 * Carries the ASM's own status code alongside a message; getStatusCode returns the code, and
 * getMessage returns the text given to the constructor.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

/** A request the ASM answers with a status of its own, without asking the authenticator. */
public class AsmStatusException extends Exception {
    private final int statusCode;

    public AsmStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
