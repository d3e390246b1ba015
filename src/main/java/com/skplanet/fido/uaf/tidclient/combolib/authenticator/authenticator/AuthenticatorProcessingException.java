/*
 * Signals an authenticator failure with a numeric error code. Building one already reports it: the
 * code and description go to the debug log and to the remote logger. So each construction makes
 * one log entry and one remote send, even if the exception is never thrown.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.LogTags;
import com.skplanet.fido.uaf.tidclient.util.RemoteLogger;

public class AuthenticatorProcessingException extends Exception {

    private int errorCode;

    public AuthenticatorProcessingException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;

        DebugLog.logError("AuthenticatorProcessingException", "Error : " + errorCode + " / " + description);
        RemoteLogger.getInstance()
                .setErrorCode(errorCode+"")
                .setDescription("AuthenticatorProcessingException Error : " + description)
                .setTag(LogTags.tagFor("AuthenticatorProcessingException"))
                .send();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
