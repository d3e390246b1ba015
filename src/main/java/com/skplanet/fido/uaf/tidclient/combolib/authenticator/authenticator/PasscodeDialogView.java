/*
 * Shows a six-digit keypad for an AsmView callback, used both to set a passcode at registration
 * and to check it at signing. Digit buttons carry their value as a view tag that setRandomKeyPad
 * reshuffles, and onClick builds the entry up to six characters. A full entry is hashed with
 * PasscodeHasher, then either saved or compared to the stored hash through PasscodeStore. Wrong
 * entries raise a fail counter kept in PrefStore, and the stage from setStageType decides which
 * path runs.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.skplanet.fido.uaf.tidclient.util.FidoMessages;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import passcode.PasscodeHasher;
import passcode.PasscodeStore;

import tid.weldano.ssolib.R;

import fido.AsmView;

public class PasscodeDialogView extends RelativeLayout implements View.OnClickListener {

    /**
     * Null unless built with the AsmView constructor; the delete and shuffle handlers do not need
     * it, but a completed entry does.
     */
    private AsmView callback;
    private View keypadView;
    private TextView errorText;
    /**
     * Digits typed so far, at most six; cleared after a wrong signing entry and shortened one at a
     * time by the delete button.
     */
    private String enteredPasscode = "";

    /**
     * Null until setStageType is called; a six-digit entry in any other stage is neither saved nor
     * checked.
     */
    private FingerprintAuthenticator.AuthState stage;

    // signature handed to the callback once the passcode is accepted
    private Signature signature = null;

    // random keypad order
    private List<String> keypadOrder = Arrays.asList("3", "1", "2", "6", "9", "7", "8", "0", "5", "4");

    public PasscodeDialogView(Context context) {
        this(context, null);
    }

    public PasscodeDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs before callback is set; the listeners it installs use the field only when
     * clicked.
     */
    public PasscodeDialogView(AsmView callback) {
        this(callback.getAppContext());
        this.callback = callback;
    }

    public PasscodeDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        addView(keypadView = LayoutInflater.from(getContext()).inflate(R.layout.fido_combo_pass_code_dialog_container, null));

        TextView messageText = (TextView) keypadView.findViewById(R.id.userGuideMessage);
        messageText.setText(FidoMessages.getCreatePasswordMessage());

        errorText = (TextView) keypadView.findViewById(R.id.errorDescription);

        keypadView.findViewById(R.id.keyPad0).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad1).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad2).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad3).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad4).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad5).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad6).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad7).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad8).setOnClickListener(this);
        keypadView.findViewById(R.id.keyPad9).setOnClickListener(this);
        keypadView.findViewById(R.id.reArrangement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRandomKeyPad(keypadView);
            }
        });

        keypadView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any delete clears the error text, even with nothing to remove; an empty entry is
                // left as it is.
                setErrorDescription("");

                if (enteredPasscode.length() > 0) {
                    enteredPasscode = enteredPasscode.substring(0, enteredPasscode.length() - 1);
                    updatePasscodeDots();
                }
            }
        });

        // Shuffled once at construction, so the first keypad shown is already in random order.
        setRandomKeyPad(keypadView);
    }

    private void setDotEnabled(ImageView imageView, boolean isEnabled) {
        if (imageView == null) {
            return;
        }

        imageView.setEnabled(isEnabled);
    }

    /**
     * Resets all six slots to dots and enables each slot not yet filled. For example, with "12"
     * entered, slots 1 and 2 are disabled and slots 3 to 6 enabled; onClick then swaps the last
     * filled slot for its digit.
     */
    private void updatePasscodeDots() {
        for (int i = 0; i < 6; i++) {
            int resId = getResources().getIdentifier("passwordTxt" + (i + 1), "id", this.getContext().getPackageName());
            int resId2 = getResources().getIdentifier("password" + (i + 1), "id", this.getContext().getPackageName());

            // Ids are looked up by name, so the layout must hold passwordTxt1 to passwordTxt6 and
            // password1 to password6, or findViewById returns null and this throws.
            findViewById(resId).setVisibility(View.GONE);
            findViewById(resId2).setVisibility(View.VISIBLE);

            boolean enabled = i >= enteredPasscode.length();
            setDotEnabled((ImageView) findViewById(resId2), enabled);
        }
    }

    private int getFailCount() {
        return PrefStore.getInstance(getContext()).getPasscodeFailCount();
    }

    /**
     * keyPad0 to keyPad9 are matched to list positions 0 to 9, not to digits. After a shuffle that
     * starts with "7", keyPad0 carries tag "7" and, when it is an ImageView, shows drawable
     * keypad_num_7. onClick reads only the tag, so the ids never decide the digit.
     */
    private void setRandomKeyPad(View view) {
        Collections.shuffle(keypadOrder);

        for (int i = 0; i < keypadOrder.size(); i++) {
            int resId = getResources().getIdentifier("keyPad" + i, "id", this.getContext().getPackageName());
            view.findViewById(resId).setTag(keypadOrder.get(i));

            if (view.findViewById(resId) instanceof ImageView) {
                int imageId = getResources().getIdentifier("keypad_num_" + keypadOrder.get(i), "drawable", this.getContext().getPackageName());
                ((ImageView) view.findViewById(resId)).setImageResource(imageId);
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view instanceof ImageView) {
            // Tags that exist but are not strings are ignored.
            if (view.getTag() != null && view.getTag() instanceof String == false) {
                return;
            }

            String currentNumber = (String) view.getTag();

            // Once six digits are in, further taps do nothing until the entry is cleared or
            // shortened.
            if (enteredPasscode.length() < 6) {
                enteredPasscode += currentNumber;
                // adding num pad , clear error description
                setErrorDescription("");

                if (enteredPasscode.length() == 6) {

                    // Only the hashed value is saved and compared; the raw digits are never handed
                    // to the store.
                    String encodedPasscode = PasscodeHasher.hash(enteredPasscode);
                    if (stage == FingerprintAuthenticator.AuthState.VERITY_REG_PASSCODE) {

                        // saved encoded passcode
                        PasscodeStore.getInstance(callback.getAppContext()).savePasscode(encodedPasscode);
                        // signature is whatever setSignature last gave, or null if it was never
                        // called.
                        callback.onPasscodeSuccess(signature);

                    } else if (stage == FingerprintAuthenticator.AuthState.VERITY_SIGN_PASSCODE) {

                        String savedPasscode = PasscodeStore.getInstance(callback.getAppContext()).getSavedPasscode();
                        if (TextUtils.equals(encodedPasscode, savedPasscode)) {

                            callback.onPasscodeSuccess(signature);

                        } else {

                            // The count is written before it is read back, so the check sees the
                            // new value. For example, a stored count of 4 becomes 5, 5 > 4, and
                            // the lockout dialog opens; from 3 it becomes 4 and only the mismatch
                            // message shows.
                            PrefStore.getInstance(getContext()).setPasscodeFailCount(getFailCount() + 1);

                            if (getFailCount() > 4) {
                                // PIN_FAILURE_COUNT
                                NotificationDialog cancelRegiDialog = new NotificationDialog(callback.getActivity());
                                cancelRegiDialog.setTitle(FidoMessages.getPasswordTrialExceededMessage());
                                cancelRegiDialog.setContent(FidoMessages.getCertificateResetMessage());

                                // The dialog cannot be dismissed by back or by touching outside,
                                // so OK is the only way out, and it always ends with the pin
                                // failure code.
                                cancelRegiDialog.setCancelable(false);
                                cancelRegiDialog.setCanceledOnTouchOutside(false);

                                cancelRegiDialog.setSubmitButton(FidoMessages.getOkLabel(), new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // callback forceCancelled
                                        callback.closeAuthentication(true, AuthenticatorStatus.PIN_FAILURE_COUNT.getCode());
                                    }
                                });
                                cancelRegiDialog.show();

                            } else {
                                // A wrong entry below the limit starts over with a reshuffled
                                // keypad, so the next try uses a different key order; the message
                                // receives the new count.
                                enteredPasscode = "";
                                setRandomKeyPad(keypadView);
                                setErrorDescription(FidoMessages.getPasswordMismatchMessage(getFailCount()));
                            }
                        }

                    }
                }

                // Runs after every accepted digit, including the sixth, so the dots match the
                // entry, or show an empty one after a mismatch reset.
                updatePasscodeDots();

                // Shows the newest digit as text in its slot and keeps dots for the earlier ones.
                // For example, with "123", slots 1 and 2 show dots and slot 3 shows "3".
                for (int i = 0; i < enteredPasscode.length(); i++) {
                    int passwordTxtId = getResources().getIdentifier("passwordTxt" + (i + 1), "id", this.getContext().getPackageName());
                    int passwordDotId = getResources().getIdentifier("password" + (i + 1), "id", this.getContext().getPackageName());

                    if (i == enteredPasscode.length() - 1) {
                        findViewById(passwordTxtId).setVisibility(VISIBLE);
                        findViewById(passwordDotId).setVisibility(GONE);

                        ((TextView) findViewById(passwordTxtId)).setText(
                                enteredPasscode.substring(enteredPasscode.length() - 1)); // last char
                    } else {
                        findViewById(passwordTxtId).setVisibility(GONE);
                        findViewById(passwordDotId).setVisibility(VISIBLE);
                    }
                }
            }
        }
    }


    public void setErrorDescription(String message) {
        errorText.setText(message);
    }


    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * Only stores the stage; onClick reads it when the sixth digit arrives, so it must be set
     * before then for the entry to be saved or checked.
     */
    public void setStageType(final FingerprintAuthenticator.AuthState stage) {
        this.stage = stage;

        if (this.stage == FingerprintAuthenticator.AuthState.VERITY_REG_PASSCODE) {
        } else if (this.stage == FingerprintAuthenticator.AuthState.VERITY_SIGN_PASSCODE) {
        }
    }


    /**
     * Only shows text: status 1 uses the app's not-recognized string, 2 to 4 show errorMessage,
     * and other values are ignored; errorCode is not used.
     */
    public void handleStatus(int status, int errorCode, String errorMessage) {

        switch (status) {
            case 2:
                setErrorDescription(errorMessage);
                break;

            case 1:
                setErrorDescription(callback.getAppContext().getString(R.string.fido_combo_fingerprint_not_recognized));
                break;

            case 3:
            case 4:
                setErrorDescription(errorMessage);
                break;

            default:

        }
    }
}
