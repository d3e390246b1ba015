/*
 * Each constant's name() is its requestType string, so renaming a constant changes that string.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

/** ASM request types; the names are the requestType strings of the FIDO UAF ASM API. */
public enum Request {
    GetInfo,
    Register,
    Authenticate,
    Deregister,
    GetRegistrations,
    OpenSettings
}
