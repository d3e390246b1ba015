/*
 * Renders a deposit number as text and as a barcode image turned a quarter turn. Each showBarcode
 * overload first fills its text views and then, in a separate try block, builds the barcode
 * through BarcodeHelper, rotates it with rotateImage and sets it as the ImageView background. A
 * failure in the text step is only printed, so the barcode step still runs. Numbers longer than 16
 * characters use the helper's sized overload (300 by 70); shorter ones use its default overload.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.BarcodeHelper;

public class BarcodeDisplay {

    /**
     * A 90-degree turn swaps the output's width and height, so a 300x70 barcode comes back as
     * 70x300; passing true filters the pixels while they are resampled.
     */
    public Bitmap rotateImage(Bitmap original, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    public void showBarcode(String calc_depositNum, ImageView img, TextView num_tv) {

        try {
            // An empty string leaves the text view unchanged, and a null string throws inside this
            // try, which is only printed.
            if(calc_depositNum.length() > 0) {
                num_tv.setText(calc_depositNum);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {

            if(calc_depositNum.length() > 16) {

                BarcodeHelper barcodeHelper = new BarcodeHelper();

                //실제 바코드 처리를 진행하는 루틴

                Bitmap bitmap = barcodeHelper.createBarcodeToView(calc_depositNum, 300, 70);
                bitmap = rotateImage(bitmap, 90);

                Drawable drawable = new BitmapDrawable(bitmap) ;
                img.setBackgroundDrawable(drawable);
            }
            else{

                //실제 바코드 처리를 진행하는 루틴
                BarcodeHelper barcodeHelper = new BarcodeHelper();
                Bitmap bitmap = barcodeHelper.createBarcodeToView(calc_depositNum);
                bitmap = rotateImage(bitmap, 90);

                Drawable drawable = new BitmapDrawable(bitmap) ;
                img.setBackgroundDrawable(drawable);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits the number into groups of four. For "12345678901234567890" the views get 1234, 5678,
     * 9012, 3456 and 7890, with the fifth shown; for a 16-character number the fourth gets
     * characters 12 to 15 and the fifth is hidden.
     */
    public void showBarcode(String calc_depositNum, ImageView img, TextView num_tv1, TextView num_tv2, TextView num_tv3, TextView num_tv4, TextView num_tv5) {

        try {
            // A string shorter than 12 characters throws here or at the next two lines before any
            // setText, so none of the five views change.
            String head1 = calc_depositNum.substring(0,4);
            String head2 = calc_depositNum.substring(4,8);
            String head3 = calc_depositNum.substring(8,12);

            num_tv1.setText(head1);
            num_tv2.setText(head2);
            num_tv3.setText(head3);

            if(calc_depositNum.length() > 16) {

                String body1 = calc_depositNum.substring(12,16);
                String body2 = calc_depositNum.substring(16);

                //형식 4-4-4-4-4 로 표시한다
                num_tv4.setText(body1);
                // The fifth view may be null, and only that view is guarded.
                if(num_tv5!=null) {
                num_tv5.setText(body2);
                num_tv5.setVisibility(View.VISIBLE);
                }

            }
            else{

                String body2 = calc_depositNum.substring(12);

                num_tv4.setText(body2);
                if(num_tv5!=null) {
                num_tv5.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {

            if(calc_depositNum.length() > 16) {
                BarcodeHelper barcodeHelper = new BarcodeHelper();

                //실제 바코드 처리를 진행하는 루틴

                Bitmap bitmap = barcodeHelper.createBarcodeToView(calc_depositNum, 300, 70);
                bitmap = rotateImage(bitmap, 90);

                Drawable drawable = new BitmapDrawable(bitmap) ;
                img.setBackgroundDrawable(drawable);
            }
            else{

                //실제 바코드 처리를 진행하는 루틴
                BarcodeHelper barcodeHelper = new BarcodeHelper();
                Bitmap bitmap = barcodeHelper.createBarcodeToView(calc_depositNum);
                bitmap = rotateImage(bitmap, 90);

                Drawable drawable = new BitmapDrawable(bitmap) ;
                img.setBackgroundDrawable(drawable);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
