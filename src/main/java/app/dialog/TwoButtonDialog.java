/*
 * CommonDialogBuilder preset to the two-button layout, so both OK and NOK reach the listener.
 */
package app.dialog;

import android.content.Context;

import com.weldano.ytpoc.R;

public class TwoButtonDialog extends CommonDialogBuilder {

    public TwoButtonDialog(Context context) {
        super(context);


        layoutResId = R.layout.dialog_two_layout;
    }

}
