/*
 * Interface the presenter and the verification views use to drive the ASM screen. They read the
 * caller's choices (the type, the user name and the fallback type), reach the Android context and
 * activity, and switch between the fingerprint, passcode, status and transaction-confirmation
 * displays. closeAuthentication ends the flow.
 */
package fido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthenticator;

import java.security.Signature;

/**
 * The ASM screen as the presenter, the authenticator and its verification views see it.
 */
public interface AsmView {

    /** Takes the authenticator's result intent (extra AuthCommandResponse and the echoed ones). */
    void handleAuthResult(Intent intent);

    /** The caller's authenticator type; "PIN" selects the passcode authenticator. */
    String getFidoType();

    String getUserName();

    /** The type the caller would fall back to, or "". */
    String getNextFidoType();

    Context getAppContext();

    Activity getActivity();

    void showFingerprintView(FingerprintAuthenticator.AuthState type, boolean startFingerprint);

    void showPasscodeView(Signature sig, FingerprintAuthenticator.AuthState type);

    void showAuthStatus(int status, int code, CharSequence text);

    void showTransactionConfirmation(byte[] content);

    void closeAuthentication(boolean userCancelled, int errorCode);

    void onPasscodeSuccess(Signature sig);
}
