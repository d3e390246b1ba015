/*
 * Runs one FIDO UAF ASM request on Android: on creation it reads the caller's extras and computes
 * the SHA-1 fingerprint of the calling package's signing certificate. It hands the intent and that
 * fingerprint to an ASMPresenter, and cancels at once if no fingerprint is found. The presenter
 * drives the authenticator and calls back through the AsmView methods to place fingerprint or
 * passcode views in the content layout and to read the caller's fidoType, userName and
 * nextFidoType. currentAuthMode and stageType record what is on screen: currentAuthMode gates
 * pause handling and status routing, and stageType decides whether a cancel needs confirmation.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import app.fido.fingerprint.TransactionConfirmDialog;
import app.util.CertificateFingerprints;
import app.util.IntentDumper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintDialogView;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.PasscodeDialogView;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.FidoMessages;
import com.skplanet.fido.uaf.tidclient.util.LifecycleLogActivity;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import java.security.Signature;

import tid.weldano.ssolib.R;

import fido.AsmPresenterContract;
import fido.AsmView;

public class ASMActivity extends LifecycleLogActivity implements AsmView
{
    private static final String TAG = "ASMActivity";
    private FingerprintDialogView fingerprintView;
    private PasscodeDialogView passcodeView;
    private RelativeLayout contentLayout;
    private View titleBar;
    private AsmPresenterContract presenter;

    /**
     * Set to one of two fixed labels by showFingerprintView and showPasscodeView, and cleared to
     * null when a result arrives or authentication closes. showAuthStatus matches these exact
     * strings, and onPause pauses the presenter only while the field is non-empty.
     */
    private String currentAuthMode;
    /* Authentication type passed in by the caller */
    private String fidoType;
    /* Next authentication type passed in by the caller */
    private String nextFidoType;
    /* User name passed in by the caller */
    private String userName;
    /* Transaction confirmation ui(TCUI) Fragment */
    private TransactionConfirmDialog transactionDialog;
    /* Current stage type */
    private FingerprintAuthenticator.AuthState stageType;

    /**
     * Returns the SHA-1 fingerprint of the package's first signing certificate, or null when the
     * package manager does not know the package. Only signatures[0] is read, so any further
     * certificates do not affect the result.
     */
    private String getPackageSignature(String packageName)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String sha1Fingerprint =
                    CertificateFingerprints.sha1Fingerprint(pi.signatures[0].toByteArray());
            return sha1Fingerprint;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * getCallingPackage reports a caller only when this activity was started for a result. The
     * caller's fingerprint becomes the callerId the presenter passes into every command. A null
     * fingerprint ends the activity with RESULT_CANCELED without reaching the presenter.
     */
    private void processIntent(Intent intent)
    {
        String callingPackage = getCallingPackage();

        String signature = getPackageSignature(callingPackage);
        if (signature != null)
        {
            presenter.handleIntent(intent, signature);
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Forwards the authenticator's reply to the presenter, together with the AppID, CallerID,
     * AuthenticatorIndex and ASMRequest extras that came back with it. Clearing currentAuthMode
     * first keeps a later onPause from pausing the authenticator. An intent without
     * AuthCommandResponse is ignored, and the activity stays open.
     */
    @Override
    public void handleAuthResult(Intent intent) {
        IntentDumper.dumpIntentExtras(TAG, intent);
        currentAuthMode = null;

        if (intent.hasExtra("AuthCommandResponse")) {
            String result = intent.getStringExtra("AuthCommandResponse");
            String appId = intent.getStringExtra("AppID");
            String callerID = intent.getStringExtra("CallerID");
            String authenticatorIndex = intent.getStringExtra("AuthenticatorIndex");
            String asmRequest = intent.getStringExtra("ASMRequest");

            presenter.handleAuthCommandResponse(result, appId, callerID, authenticatorIndex, asmRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 with RESULT_OK counts as an authenticator reply. Any other result,
        // including the user backing out of the child screen, cancels the whole ASM call.
        if ((resultCode == RESULT_OK) && (requestCode == 0))
        {
            handleAuthResult(data);
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While registration is being verified and a view is on screen, back asks for confirmation
        // first. OK cancels the registration through the presenter, and Cancel only closes the
        // dialog so the flow continues.
        if (stageType == FingerprintAuthenticator.AuthState.VERITY_REG_FINGERPRINT && contentLayout != null && contentLayout.getChildCount() > 0) {
            NotificationDialog dialog = new NotificationDialog(this);
            dialog.setContent(FidoMessages.getCancelRegistrationMessage());
            dialog.setSubmitButton(FidoMessages.getOkLabel(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.cancelRegistration();
                }
            });
            dialog.setCancelButton(FidoMessages.getCancelLabel(), null);
            dialog.show();
            return;
        }
        // In every other stage, back is reported as a user cancel with USER_FORCE_CANCEL.
        closeAuthentication(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // The orientation lock is optional; keep going without it
        }

        setContentView(R.layout.fido_combo_activity_main);


        Intent intent = getIntent();

        IntentDumper.dumpIntentExtras(TAG, intent);

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        // Each view is built once here and added to contentLayout by the show methods; both views
        // call back into this activity through AsmView.
        fingerprintView = new FingerprintDialogView((AsmView) this);
        passcodeView = new PasscodeDialogView((AsmView) this);

        titleBar = findViewById(R.id.titleBar);
        // The title bar stays hidden until a fingerprint or passcode view is shown.
        titleBar.setVisibility(View.GONE);

        titleBar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button also asks for confirmation during registration verification.
                // Its OK path reports USER_FORCE_CANCEL through closeAuthentication, whereas the
                // back key calls cancelRegistration.
                if (stageType == FingerprintAuthenticator.AuthState.VERITY_REG_FINGERPRINT) {
                    NotificationDialog dialog = new NotificationDialog(ASMActivity.this);
                    dialog.setContent(FidoMessages.getCancelRegistrationMessage());
                    dialog.setSubmitButton(FidoMessages.getOkLabel(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeAuthentication(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                        }
                    });
                    dialog.setCancelButton(FidoMessages.getCancelLabel(), null);
                    dialog.show();
                    return;
                }
                closeAuthentication(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
            }
        });

        // The presenter must exist before processIntent runs. The extras are read before
        // processIntent so that getUserName and getFidoType already answer when the presenter
        // builds commands.
        presenter = new ASMPresenter(this);

        userName = getIntent().getStringExtra("userName");

        fidoType = getIntent().getStringExtra("fidoType");

        nextFidoType = getIntent().getStringExtra("nextFidoType");

        processIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        DebugLog.logVerbose(TAG, "PAUSE EVENT RECEIVED");

        // Only an active authentication mode is paused, but onRestart resumes unconditionally.
        if ( !TextUtils.isEmpty(currentAuthMode) )
        {
            presenter.pause();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        DebugLog.logVerbose(TAG,"RESTART EVENT RECEIVED");

        // The presenter turns every restart into the authenticator's onEnrollmentFinished call,
        // even when nothing was paused.
        presenter.resume();
    }

    @Override
    public String getFidoType() {
        return fidoType;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getNextFidoType() {
        // Never returns null: a missing or empty nextFidoType extra becomes "".
        String result = "";

        if (!TextUtils.isEmpty(nextFidoType)) {
            result = nextFidoType;
        }

        return result;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showFingerprintView(FingerprintAuthenticator.AuthState type, boolean startFingerprint) {
        // The fingerprint retry is requested before stageType and the view are updated.
        if (startFingerprint) presenter.retryFingerprint();

        stageType = type;
        fingerprintView.setStageType(type);
        contentLayout.addView(fingerprintView);
        currentAuthMode = "Fingerprint Authentication";
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPasscodeView(Signature sig, FingerprintAuthenticator.AuthState type) {
        stageType = type;
        currentAuthMode = "passCode Authentication";
        passcodeView.setStageType(type);
        passcodeView.setSignature(sig);
        contentLayout.addView(passcodeView);
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAuthStatus(int retryCount, int nextRetryCount, CharSequence failureReason) {
        // Status for any other mode is dropped, and String.valueOf turns a null reason into the
        // text "null".
        if (TextUtils.equals(currentAuthMode, "Fingerprint Authentication"))
            fingerprintView.handleStatus(retryCount, nextRetryCount, String.valueOf(failureReason));
        else if(TextUtils.equals(currentAuthMode, "passCode Authentication"))
            passcodeView.handleStatus(retryCount, nextRetryCount, String.valueOf(failureReason));
    }

    @Override
    public void showTransactionConfirmation(byte[] tcUri) {
        transactionDialog = transactionDialog.newInstance(tcUri);
        transactionDialog.show(getFragmentManager(), "Transaction Confirmation");
    }

    @Override
    public void closeAuthentication(boolean userCancelled, int errorCode)
    {
        currentAuthMode = null;
        // Both branches end in the authenticator's sendVerificationError, and the flag there tells
        // a user cancel apart from a failure status.
        if(userCancelled) presenter.finishByUser(errorCode);
        else presenter.finishWithStatus(errorCode);
    }

    @Override
    public void onPasscodeSuccess(Signature sig) {
        // A successful passcode resets the stored passcode failure count to zero before the
        // signature goes on to the authenticator.
        PrefStore.getInstance(getAppContext()).setPasscodeFailCount(0);
        presenter.onPasscodeSuccess(sig);
    }
}
