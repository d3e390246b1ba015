/*
 * Shows the fingerprint prompt for an AsmView callback and turns user actions and status updates
 * into calls back on it. The caller builds it with the AsmView constructor, picks the stage with
 * setStageType, then feeds scan results through handleStatus. That method maps each status to a
 * plain, timed or lockout message. The cancel link and the back key both end the flow through
 * closeAuthentication, and the registering flag set by the stage decides whether the back key asks
 * for confirmation first.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.util.FidoMessages;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;

import tid.weldano.ssolib.R;

import fido.AsmView;

public class FingerprintDialogView extends RelativeLayout {

    /**
     * Null when built through the Context constructors, while the click and key handlers and some
     * handleStatus branches read it, so only the AsmView constructor gives a working dialog.
     */
    private AsmView callback;

    private RelativeLayout container;
    private TextView statusText;
    private TextView cancelButton;
    private ImageView icon;
    /**
     * True in the registration stage; it makes the back key show a confirmation dialog instead of
     * closing at once.
     */
    private boolean registering;

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };


    public FingerprintDialogView(Context context) {
        this(context, null);
    }

    public FingerprintDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * initViews runs inside this(...) before callback is assigned, which works only because the
     * listeners read the field when they fire, not when they are created.
     */
    public FingerprintDialogView(AsmView callback) {
        this(callback.getAppContext());
        this.callback = callback;
    }

    public FingerprintDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The container is inflated without a parent and then added, so its views become children
        // of this layout and findViewById on this view reaches them too.
        addView(container =
                (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.fido_combo_fingerprint_dialog_container, null));

        TextView titleText = (TextView) container.findViewById(R.id.fido_combo_fingerprint_title);
        titleText.setText(FidoMessages.getScanFingerprintMessage());

        TextView cancelText = (TextView) container.findViewById(R.id.fido_combo_cancel_button);
        cancelText.setText(FidoMessages.getUsingFidoPasswordMessage());
        // This is the same view as cancelText, found again through this layout; the underline flag
        // makes the label look like a link.
        cancelButton = (TextView) findViewById(R.id.fido_combo_cancel_button);
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the link reports a user cancel with false as the first argument, unlike
                // the back key, which passes true with a forced-cancel code.
                callback.closeAuthentication(false, AuthenticatorStatus.USER_CANCELLED.getCode());
            }
        });

        icon = (ImageView) findViewById(R.id.fido_combo_fingerprint_icon);
        statusText = (TextView) findViewById(R.id.fido_combo_fingerprint_status);

        // Without focus in touch mode the view would not receive key events, so the back-key
        // listener below would never fire.
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acting only on ACTION_UP handles each back press once rather than on both down
                // and up; returning true consumes the press.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {

                    if (registering) {

                        // show dialog
                        NotificationDialog cancelRegiDialog = new NotificationDialog(callback.getActivity());
                        cancelRegiDialog.setContent(FidoMessages.getCancelRegistrationMessage());
                        cancelRegiDialog.setSubmitButton(FidoMessages.getOkLabel(), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // callback forceCancelled
                                callback.closeAuthentication(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                            }
                        });
                        // No listener is given for cancel, so choosing it does not call
                        // closeAuthentication and the registration stage stays open.
                        cancelRegiDialog.setCancelButton(FidoMessages.getCancelLabel(), null);
                        cancelRegiDialog.show();
                    } else {
                        callback.closeAuthentication(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Restarts the icon animation and clears the status text, also removing any reset still queued
     * by a timed error.
     */
    public void reset() {
        startIconAnimation();
        statusText.setText("");
        statusText.removeCallbacks(resetRunnable);
    }

    /**
     * Stages other than the two fingerprint stages leave the registering flag and button
     * visibility unchanged. For example, VERITY_SIGN_FINGERPRINT with next fido type "Pin"
     * lower-cases to "pin", which equals PIN's name lower-cased, so the button shows.
     */
    public void setStageType(final FingerprintAuthenticator.AuthState stage) {

        if (stage == FingerprintAuthenticator.AuthState.VERITY_REG_FINGERPRINT) {
            registering = true;

            cancelButton.setVisibility(INVISIBLE);

        } else if (stage == FingerprintAuthenticator.AuthState.VERITY_SIGN_FINGERPRINT) {
            registering = false;

            // show the switch-to-pin button only when the next fido type is PIN
            if (!TextUtils.isEmpty(callback.getNextFidoType()) &&
                    TextUtils.equals(callback.getNextFidoType().toLowerCase(), RpClient.FidoType.PIN.name().toLowerCase())) {
                cancelButton.setVisibility(VISIBLE);
            } else {
                cancelButton.setVisibility(INVISIBLE);
            }
        }
    }

    public void startIconAnimation() {
        // Runs only on API 23 and above; the cast assumes the layout gives the icon an
        // AnimationDrawable, and otherwise it throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((AnimationDrawable) icon.getDrawable()).start();
        }
    }

    /**
     * Shows the error in the warning color and removes any queued reset, so the message stays
     * until something else replaces it.
     */
    public void showError(CharSequence error) {
        statusText.setText(error);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(),
                R.color.fido_combo_warning_color));
        statusText.removeCallbacks(resetRunnable);

    }

    /**
     * Like showError, but queues resetRunnable on the status view 1600 ms later; removing the old
     * one first keeps one pending at a time, so back-to-back errors restart the delay.
     */
    public void showTimedError(CharSequence error) {
        statusText.setText(error);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(),
                R.color.fido_combo_warning_color));
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600L);

    }

    /**
     * Same steps as showTimedError; handleStatus uses it for the built-in not-recognized string.
     */
    public void showTimedErrorMessage(CharSequence error) {
        statusText.setText(error);
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(statusText.getContext(),
                R.color.fido_combo_warning_color));
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600L);
    }

    /**
     * Status 0 resets, 1 shows the app's not-recognized string, 2 shows errorMessage on the timed
     * path, 3 shows it until replaced, and 4 adds a lockout dialog; other values and errorCode are
     * ignored.
     */
    public void handleStatus(int status, int errorCode, String errorMessage) {

        switch (status) {
            case 2:
                showTimedError(errorMessage);
                break;

            case 1:
                showTimedErrorMessage(callback.getAppContext().getString(R.string.fido_combo_fingerprint_not_recognized));
                break;

            case 3:
                showError(errorMessage);
                break;

            // exceeded trial
            case 4:
                // When the activity is already finishing, returning here skips both the dialog and
                // the error text, so no dialog is attached to a closing window.
                if (callback.getActivity().isFinishing()) {
                    return;
                }
                final NotificationDialog notificationDialog = new NotificationDialog(callback.getActivity());
                notificationDialog.setContent(FidoMessages.getInputTrialExceededMessage());
                notificationDialog.setSubmitButton(FidoMessages.getOkLabel(), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pressing OK ends the flow with the lockout code and false as the first
                        // argument.
                        callback.closeAuthentication(false, AuthenticatorStatus.USER_LOCKOUT.getCode());
                    }
                });
                notificationDialog.show();
                showError(errorMessage);
                break;

            case 0:
                reset();
                break;

            default:
        }
    }
}
