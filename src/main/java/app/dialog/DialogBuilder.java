/*
 * Fluent contract for configuring a dialog step by step: setters return a builder so calls chain,
 * and create() or show() turn the stored settings into an AlertDialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

public interface DialogBuilder {
    DialogBuilder cancelable(boolean cancelable);

    DialogBuilder contents(CharSequence contents);

    AlertDialog create();

    DialogBuilder dialogInterface(DialogClickListener listener);

    View getView();

    DialogBuilder image(String imageUrl);

    DialogBuilder nokBtn(CharSequence text);

    DialogBuilder okBtn(CharSequence text);

    DialogBuilder resLayout(int layoutResId);

    AlertDialog show();

    DialogBuilder title(CharSequence title);
}
