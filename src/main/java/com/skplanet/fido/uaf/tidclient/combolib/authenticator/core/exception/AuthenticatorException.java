/*
 * Checked exception from parseCommandResponse that handleAuthCommandResponse turns into
 * ERR_UNKNOWN.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception;

public class AuthenticatorException extends Exception
{
    public AuthenticatorException(String detailMessage, int statusCode)
    {
        super(detailMessage);
    }
}
