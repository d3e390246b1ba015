/*
 * A non-cancelable dialog holding only a ProgressBar on a transparent background. The back key
 * cannot close it, so whoever shows it must dismiss it.
 */
package tid.sktelecom.ssolib.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/** A spinner shown over the activity while a request runs. */
public class LoadingPopup extends Dialog {
	public LoadingPopup(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
