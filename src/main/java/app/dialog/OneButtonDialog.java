/*
 * CommonDialogBuilder preset to the one-button layout; everything else is inherited.
 */
package app.dialog;

import android.content.Context;

import com.weldano.ytpoc.R;

public class OneButtonDialog extends CommonDialogBuilder {

    public OneButtonDialog(Context context) {

        super(context);

        layoutResId = R.layout.dialog_one_layout;
    }
}
