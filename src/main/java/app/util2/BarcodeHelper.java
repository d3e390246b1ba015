/*
 * Encodes text with ZXing's Code 128 writer and copies the resulting bit matrix into an ARGB
 * bitmap, pixel by pixel.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/** Draws a number as a Code 128 barcode bitmap (black bars on white, running left to right). */
public class BarcodeHelper {

	static final int DEFAULT_WIDTH = 400;
	static final int DEFAULT_HEIGHT = 100;

	public Bitmap createBarcodeToView(String content) throws WriterException {
		return createBarcodeToView(content, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/** The bitmap is at least width by height; a code needing more modules comes out wider. */
	public Bitmap createBarcodeToView(String content, int width, int height) throws WriterException {
		// The writer can return a matrix wider than requested, so the bitmap takes the matrix's
		// size, not width and height.
		BitMatrix matrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128, width, height);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major index: pixel (x, y) sits at y*w + x. For example, x 3 on row 2 of a
				// 400-wide matrix is index 803.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
