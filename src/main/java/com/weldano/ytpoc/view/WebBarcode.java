/*
 * Full-screen activity that shows a barcode, its number and a title taken from the launching
 * intent, and raises the screen brightness while it is in front. onCreate reads the title and
 * barcode extras, falling back to defaults when they are absent. It then passes the barcode text,
 * image view and number view to BarcodeDisplay. onResume stores the window's current brightness
 * and sets it to full, and onPause writes the stored value back.
 */
package com.weldano.ytpoc.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldano.ytpoc.R;

import app.display.BarcodeDisplay;
import app.util2.BarcodeHelper;
import app.util2.DebugLog;

public class WebBarcode extends Activity {

    /**
     * Window attributes captured in onCreate and shared by onResume and onPause, which edit its
     * screenBrightness.
     */
    WindowManager.LayoutParams windowParams;
    /**
     * Filled in onResume and written back by onPause, so it holds a real value only after onResume
     * has run.
     */
    float savedBrightness;
    TextView numberView; //번호 아래 숫자넣는곳

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webbarcode);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        String Title = "데이터쿠폰";
        // Without a barcode extra, the code shows "0".
        String Content = "0";
        if (intent.hasExtra("title")) {
            Title = intent.getStringExtra("title");
            DebugLog.i("WebBarcode",Title);
        }
        if (intent.hasExtra("barcode")) {
            Content = intent.getStringExtra("barcode");
            DebugLog.i("WebBarcode",Content);
        }

        windowParams = getWindow().getAttributes();

        Button dialogbtn = (Button) findViewById(R.id.dialog_btnclose);
        dialogbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 타이틀 셋팅 및 입력값 셋
         */
        ((TextView) findViewById(R.id.dialog_tvtitle)).setText(Title);

        new BarcodeHelper();
        ImageView mImageView = (ImageView) findViewById(R.id.barcode_image);
        numberView = (TextView) findViewById(R.id.mTxtNum1);

        BarcodeDisplay barcodeDisplay = new BarcodeDisplay();
        barcodeDisplay.showBarcode(Content, mImageView, numberView);
    }

    @Override
    protected void onPause() {
        windowParams.screenBrightness = savedBrightness;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Saved before the override so the next onPause puts back the earlier value.
        savedBrightness = windowParams.screenBrightness;
        windowParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        super.onResume();
    }
}
