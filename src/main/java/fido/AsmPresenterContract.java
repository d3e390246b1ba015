/*
 * Contract between the ASM screen and its presenter. The screen forwards its intent, the
 * authenticator results, lifecycle events and user actions here. finishByUser and finishWithStatus
 * are the two ways of ending, one taking an error code and one a status code.
 */
package fido;

import android.content.Intent;

import java.security.Signature;

/** What the ASM screen asks of its presenter. */
public interface AsmPresenterContract {

    void handleIntent(Intent intent, String callerId);

    void handleAuthCommandResponse(String result, String appId, String callerId, String authenticatorIndex, String asmRequest);

    void cancelRegistration();

    void pause();

    void resume();

    void retryFingerprint();

    void finishByUser(int errorCode);

    void finishWithStatus(int statusCode);

    void onPasscodeSuccess(Signature signature);
}
