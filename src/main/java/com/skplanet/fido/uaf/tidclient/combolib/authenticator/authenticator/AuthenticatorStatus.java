/*
 * Pairs each status code with a fixed English message. getCode gives the number to report, and the
 * static getMessage looks up a message by that number. The codes are not contiguous: 0x04 to 0x08
 * and 0x0A to 0x0F have no constant and fall back to ERR_UNKNOWN's message.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

/**
 * Status codes the authenticator writes into TAG_STATUS_CODE and the ASM passes on unchanged as
 * the ASM response's statusCode. Codes named in the public FIDO UAF ASM API ("Status Codes") keep
 * the values given there; the codes the specification lacks (from USER_FORCE_CANCEL on) take values
 * of their own above the specification's range.
 */
public enum AuthenticatorStatus {
    OK(0x00, "OK"),
    ERR_UNKNOWN(0x01, "Unknown error"),
    AUTHENTICATOR_ACCESS_DENIED(0x02, "Access to this operation is denied"),
    USER_CANCELLED(0x03, "The user cancelled"),
    KEY_DISAPPEARD_PERMANENTLY(0x09, "The key disappeared permanently"),
    USER_LOCKOUT(0x10, "The user is locked out of the authenticator"),
    USER_NOT_ENROLLED(0x11, "The user is not enrolled"),
    USER_FORCE_CANCEL(0x80, "The user closed the authentication"),
    PIN_FAILURE_COUNT(0x81, "The passcode failed too many times"),
    UNSUPPORTED_VERSION(0x82, "The command is not supported"),
    AUTHORIZE_FAIL(0x83, "Authorization failed"),
    NOT_FOUND_AUTHENTICATOR(0x84, "No authenticator is available");

    private final int code;
    private final String message;

    AuthenticatorStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /** The message of the status with this code, or ERR_UNKNOWN's for an unknown code. */
    public static String getMessage(int code) {
        // A linear scan in declaration order; for example, getMessage(0x10) returns "The user is
        // locked out of the authenticator", and getMessage(0x05) returns "Unknown error".
        for (AuthenticatorStatus status : values()) {
            if (status.code == code) return status.message;
        }
        return ERR_UNKNOWN.message;
    }
}
