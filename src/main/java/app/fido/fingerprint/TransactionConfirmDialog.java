/*
 * Holds a dialog fragment built with newInstance, which puts the image bytes in its arguments;
 * onCreate reads them back, and onCreateView decodes them into the image view and wires the two
 * buttons and the Back key. The host activity must be an AsmView, since both the confirm path and
 * onDismiss cast getActivity() to it. The cancelled flag links the handlers to onDismiss: only
 * when it is set does dismissal report USER_CANCELLED through closeAuthentication.
 */
package app.fido.fingerprint;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthenticator;

import fido.AsmView;
import tid.weldano.ssolib.R;

/**
 * Shows transaction content as an image. Confirm goes on to the fingerprint check of the showing
 * ASM screen; Cancel and Back both set cancelled before dismissing, which ends the check cancelled.
 */
public class TransactionConfirmDialog extends DialogFragment {

    private byte[] content;
    private ImageView contentView;
    private Button confirmButton;
    private Button cancelButton;

    private boolean cancelled = false;

    public static TransactionConfirmDialog newInstance(byte[] content) {
        TransactionConfirmDialog frag = new TransactionConfirmDialog();
        Bundle args = new Bundle();
        args.putByteArray("content", content);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = getArguments().getByteArray("content");
        // Retaining the instance keeps content and the cancelled flag across configuration changes
        // instead of re-creating the fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fido_combo_transaction_confirmation_dialog_container, container, false);
        contentView = (ImageView) v.findViewById(R.id.fido_combo_tc_content);
        confirmButton = (Button) v.findViewById(R.id.fido_combo_tc_confirm_button);
        cancelButton = (Button) v.findViewById(R.id.fido_combo_tc_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                TransactionConfirmDialog.this.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AsmView) getActivity()).showFingerprintView(FingerprintAuthenticator.AuthState.VERIFY_TC_FINGERPRINT, true);
                TransactionConfirmDialog.this.dismiss();
            }
        });
        // BitmapFactory returns null for bytes it cannot decode, in which case the image view is
        // left empty.
        Bitmap bm = BitmapFactory.decodeByteArray(content, 0, content.length);
        contentView.setImageBitmap(bm);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed here so that it goes through the cancelled path; returning
                // false for other keys lets the dialog handle them as usual.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    cancelled = true;
                    TransactionConfirmDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (cancelled) ((AsmView) getActivity()).closeAuthentication(false, AuthenticatorStatus.USER_CANCELLED.getCode());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, once the dialog window exists, to stretch it to full width while its
        // height follows the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
