/*
 * Untitled dialog showing the custom_dialog layout. LoadingManager creates it and sets its window
 * background and cancel behavior.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;
import com.weldano.ytpoc.R;

public class LottieLoadingDialog extends Dialog {
	public LottieLoadingDialog(Context context){
		
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custom_dialog);

		LottieAnimationView iv = (LottieAnimationView) this.findViewById(R.id.mImgLoadingAnim);
		
	}	
}
