/*
 * Wraps another DialogBuilder so only one of its dialogs is visible at a time and the click
 * decides dismissal. Callers choose a concrete builder with with(), then chain setters that
 * forward to it, then call show(). show() dismisses any previous dialog, installs its own click
 * handler on the delegate, and displays a transparent, untitled dialog. The delegate starts null,
 * so with() must precede any forwarding setter.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import java.io.Serializable;

public class SafeDialogBuilder implements DialogBuilder, Serializable {


    Context context = null;


    DialogClickListener clickListener;

    AlertDialog dialog = null;

    DialogBuilder delegate = null;

    /**
     * Passes the click to the caller's listener; only a false result keeps the dialog open. After
     * dismissal the listener is dropped, and the delegate becomes a plain CommonDialogBuilder with
     * no layout. The next dialog then needs with() or resLayout().
     */
    DialogClickListener clickHandler = new DialogClickListener() {

        @Override
            public boolean onClick(int which, String value) {

                boolean isNeedToDismiss = true;

                if (clickListener != null) {
                    isNeedToDismiss = clickListener.onClick(which, value);
                }

                if (isNeedToDismiss) {
                    safeDismiss();
                    clickListener = null;
                    delegate = new CommonDialogBuilder(context);
                }
                return true;
            }

        };

    public SafeDialogBuilder(Context context) {
        super();
        this.context = context;
    }

    /**
     * Non-cancelable one-button dialog for messages that need an explicit OK.
     */
    void showSimpleDialog(Activity activity, String title, String message, DialogClickListener listener)
    {
        with(new OneButtonDialog(activity))
        .title(title)
        .contents(message)
        .dialogInterface(listener)
        .cancelable(false)
        .show();
    }

    @Override
    public DialogBuilder cancelable(boolean cancelable) {
        delegate.cancelable(cancelable);
        return this;
    }

    @Override
    public DialogBuilder contents(CharSequence contents) {
        delegate.contents(contents);
        return this;
    }

    @Override
    public AlertDialog create() {
        // The delegate always reports to clickHandler, so the caller's listener runs only through
        // it.
        delegate.dialogInterface(clickHandler);
        dialog = delegate.create();
        // Use the delegate's view without spacing.
        dialog.setView(delegate.getView(), 0, 0, 0, 0);
        return dialog;
    }

    @Override
    public DialogBuilder dialogInterface(DialogClickListener listener) {
        // Stored here rather than on the delegate, because create() gives the delegate
        // clickHandler instead.
        this.clickListener = listener;
        return this;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public DialogBuilder image(String imageUrl) {
        delegate.image(imageUrl);
        return this;
    }

    @Override
    public DialogBuilder nokBtn(CharSequence text) {
        delegate.nokBtn(text);
        return this;
    }

    @Override
    public DialogBuilder okBtn(CharSequence text) {
        delegate.okBtn(text);
        return this;
    }

    @Override
    public DialogBuilder resLayout(int layoutResId) {
        delegate.resLayout(layoutResId);
        return this;
    }

    public void safeDismiss() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
    }

    @Override
    public AlertDialog show() {
        // Dismissing first keeps a second show() from leaving an earlier dialog on screen.
        safeDismiss();
        dialog = create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // the delegate's cancelable(...) setting, which its create() has given the dialog
        dialog.setCancelable(!(delegate instanceof CommonDialogBuilder) || ((CommonDialogBuilder) delegate).cancelable);

        dialog.show();
        return dialog;
    }

    public void showError(Activity activity, String title, String message, DialogClickListener listener)
    {
        safeDismiss();

        // A finishing activity cannot host a new dialog, so then only the old one is dismissed.
        if (!activity.isFinishing()) {
            showSimpleDialog(activity, title, message, listener);
        }

    }

    @Override
    public DialogBuilder title(CharSequence title) {
        delegate.title(title);
        return this;
    }

    public DialogBuilder with(DialogBuilder builder) {
        // Replaces the delegate but keeps the stored listener, so dialogInterface() may come
        // before or after with().
        delegate = builder;
        return this;
    }
}
