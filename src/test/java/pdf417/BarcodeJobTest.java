/*
 * Checks the in-house PDF417 writer against ZXing's own PDF417Writer, and checks that
 * BarcodeDisplay fills in a number and a barcode for it. The writer test encodes the same text
 * with the same hint map at several sizes and requires identical bit matrices. The display tests
 * build bare views on the Robolectric application and inspect what showBarcode left in them. The
 * rotated bitmap on the ImageView is compared by size with a bitmap that BarcodeHelper draws
 * fresh. That fresh bitmap is decoded as Code 128 to confirm that it carries the number.
 */
package pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import app.display.BarcodeDisplay;
import app.util2.BarcodeHelper;

/** Job 34: the PDF417 writer and the barcode display. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeJobTest {

    @Test
    public void pdf417WriterDrawsWhatZxingDraws() throws Exception {
        // Both writers get this one map, so they must read every hint the same way to match. That
        // includes the margin and the compact flag, which are given as Strings rather than numbers
        // or booleans.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.PDF417_COMPACTION, Compaction.BYTE);
        // In ZXing's Dimensions the arguments are min columns, max columns, min rows and max rows,
        // so the symbol is held to 2 to 6 data columns and 3 to 40 rows.
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 6, 3, 40));
        hints.put(EncodeHintType.MARGIN, "5");
        hints.put(EncodeHintType.ERROR_CORRECTION, 4);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.PDF417_COMPACT, "true");
        // The text ends in two non-ASCII characters, so byte compaction and the UTF-8 character
        // set hint actually change the encoded codewords.
        String text = "Coupon 1234-5678 / \uCFE0\uD3F0";
        // The sizes are wide, tall, and far smaller than the symbol, so both writers' scaling and
        // orientation choices are compared, including the case where the requested size cannot be
        // met.
        for (int[] size : new int[][]{{400, 120}, {120, 400}, {10, 10}}) {
            // BitMatrix equality compares width, height and every bit, so a single differing
            // module fails the test.
            assertEquals(new PDF417Writer().encode(text, BarcodeFormat.PDF_417, size[0], size[1], hints),
                    new Pdf417Writer().encode(text, BarcodeFormat.PDF_417, size[0], size[1], hints));
        }
        // Without hints, each writer falls back on its own defaults, and those defaults must also
        // agree.
        assertEquals(new PDF417Writer().encode("Coupon 1234", BarcodeFormat.PDF_417, 300, 100),
                new Pdf417Writer().encode("Coupon 1234", BarcodeFormat.PDF_417, 300, 100));
    }

    @Test
    public void showBarcodeSetsTheNumberAndARotatedBarcodeOfIt() throws Exception {
        // A 13-digit and a 20-digit number are used. The 20-digit one is longer than 16, so it
        // takes the other BarcodeHelper overload below.
        for (String number : new String[]{"8801234567890", "12345678901234567890"}) {
            ImageView image = new ImageView(RuntimeEnvironment.getApplication());
            TextView numberView = new TextView(RuntimeEnvironment.getApplication());
            new BarcodeDisplay().showBarcode(number, image, numberView);

            // The number view must show the digits unchanged, with no grouping or spacing.
            assertEquals(number, numberView.getText().toString());
            // The barcode is set as the ImageView's background, not its image drawable, so the
            // test reads it from there.
            Bitmap shown = ((BitmapDrawable) image.getBackground()).getBitmap();
            // This mirrors the size choice expected of showBarcode. Numbers longer than 16 digits
            // are drawn at 300 by 70, and shorter ones at the helper's default size.
            Bitmap drawn = number.length() > 16 ? new BarcodeHelper().createBarcodeToView(number, 300, 70)
                    : new BarcodeHelper().createBarcodeToView(number);
            // Drawn landscape, then turned to run from top to bottom.
            assertEquals(drawn.getHeight(), shown.getWidth());
            // Width and height swapped, together with the check above, means a quarter turn and
            // not a resize.
            assertEquals(drawn.getWidth(), shown.getHeight());
            // The unrotated bitmap is decoded, so this checks that the bars encode exactly the
            // number that was shown.
            assertEquals(number, decode(drawn));
        }
    }

    @Test
    public void showBarcodeWithFiveFieldsSplitsTheNumberInFours() {
        // Five fields are passed so that showBarcode takes its split-display path.
        TextView[] fields = new TextView[5];
        for (int i = 0; i < 5; i++) {
            fields[i] = new TextView(RuntimeEnvironment.getApplication());
        }
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        new BarcodeDisplay().showBarcode("12345678901234567890", image, fields[0], fields[1], fields[2], fields[3], fields[4]);
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            texts[i] = fields[i].getText().toString();
        }
        // The 20 digits split into five groups of four, in order, one group per field.
        assertEquals(Arrays.asList("1234", "5678", "9012", "3456", "7890"), Arrays.asList(texts));
        // The five-field path must still set a bitmap background.
        assertTrue(image.getBackground() instanceof BitmapDrawable);
    }

    /**
     * Reads the bitmap's ARGB pixels and runs them through ZXing's reader. If no barcode is found,
     * decode throws and the test fails rather than returning null.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // The stride is the bitmap width, so each row lands right after the previous one in the
        // array.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only Code 128 is allowed, so the text cannot come from a misread in another format.
        // TRY_HARDER makes the reader search more of the image before giving up.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.CODE_128));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), hints).getText();
    }
}
