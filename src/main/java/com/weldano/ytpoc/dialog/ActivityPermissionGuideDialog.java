/*
 * Activity shown as a permission guide. It fills two text views with HTML-styled Korean text,
 * highlighting part of each in #3B5998, and closes when the confirm button is tapped.
 */
package com.weldano.ytpoc.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldano.ytpoc.R;

public class ActivityPermissionGuideDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_guide);
		
		setupViews();
	}

	private void setupViews() {
		TextView txtPermissionGuide01 = (TextView) findViewById(R.id.txt_permission_guide_01);
		// Html.fromHtml turns the font tag into a colored span, so only the wrapped words change
		// color.
		txtPermissionGuide01.setText(Html.fromHtml("<font color=\"#3B5998\">접근권한의 허용</font>이 필요합니다"));

		TextView txtPermissionGuide02 = (TextView) findViewById(R.id.txt_permission_guide_02);
		txtPermissionGuide02.setText(Html.fromHtml("선택적 접근 권한 <font color=\"#3B5998\">2</font>건"));
		
		Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
