/*
 * Encodes text as a PDF417 symbol with the ZXing encoder and returns it as a BitMatrix. encode
 * checks the format and reads the hints into the encoder and into the margin and error-correction
 * level. encodeMatrix then builds the symbol, rotates it if its shape does not match the requested
 * aspect, and picks the largest whole-number scale that fits both requested dimensions.
 * toBitMatrix copies the modules inside a margin. The result is sized by the scaled symbol plus
 * margins, not by the exact width and height requested.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

/**
 * This object renders a PDF417 code as a {@link BitMatrix}.
 */
public final class Pdf417Writer implements Writer {

    private static BitMatrix encodeMatrix(PDF417 pdf417, String contents, int errorCorrectionSize, int width, int height, int margin) throws WriterException {
        pdf417.generateBarcodeLogic(contents, errorCorrectionSize);
        // One column per module and four rows per symbol row, which gives the base shape used for
        // the rotation and scale decisions.
        byte[][] originalScale = pdf417.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when the request and the symbol differ in orientation. For example, width 200
        // and height 400 with a symbol 100 wide and 40 tall gives true XOR false, so the symbol
        // becomes 40 wide and 100 tall.
        if (height > width ^ originalScale[0].length < originalScale.length) {
            originalScale = rotate(originalScale);
            rotated = true;
        }
        // Integer division. In the example, scaleX = 200/40 = 5 and scaleY = 400/100 = 4, so the
        // smaller value, 4, is used and the symbol fits both dimensions.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        int scale;
        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }
        // A scale of 0 or 1, which happens when the request is smaller than the symbol, falls back
        // to the unscaled matrix, so the output can exceed the requested size.
        if (scale > 1) {
            // Regenerated from the encoder rather than from the rotated copy, so it must be
            // rotated again. The vertical factor keeps the 1:4 module ratio, for example 4 by 16.
            byte[][] scaledMatrix = pdf417.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                scaledMatrix = rotate(scaledMatrix);
            }
            return toBitMatrix(scaledMatrix, margin);
        }
        return toBitMatrix(originalScale, margin);
    }

    private static BitMatrix toBitMatrix(byte[][] input, int margin) {
        int matrixWidth = input[0].length;
        int matrixHeight = input.length;
        int outputWidth = matrixWidth + margin * 2;
        int outputHeight = matrixHeight + margin * 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        output.clear();
        // Starts at the last row inside the bottom margin and moves upward, so input row 0 ends up
        // at the bottom and the image is flipped vertically. A 40 by 100 input with margin 30
        // gives a 100 by 160 output.
        for (int inputY = 0, outputY = output.getHeight() - margin - 1; inputY < matrixHeight; inputY++, outputY--) {
            for (int inputX = 0; inputX < matrixWidth; inputX++) {
                if (input[inputY][inputX] == 1) {
                    output.set(inputX + margin, outputY);
                }
            }
        }
        return output;
    }

    private static byte[][] rotate(byte[][] input) {
        // Width and height swap. Each input row y becomes column height-1-y, so the top row ends
        // up as the rightmost column, which is a clockwise quarter turn.
        byte[][] result = new byte[input[0].length][input.length];
        for (int y = 0; y < input.length; y++) {
            int ny = input.length - y - 1;
            for (int x = 0; x < input[0].length; x++) {
                result[x][ny] = input[y][x];
            }
        }
        return result;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 pdf417 = new PDF417();
        // Defaults used when hints is null or lacks these keys.
        int margin = 30;
        int errorCorrectionSize = 2;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Values are read through toString, so either Boolean.TRUE or the string "true"
                // works. The compaction value must match an enum constant name, or valueOf throws
                // IllegalArgumentException.
                pdf417.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                pdf417.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // The value must be a Dimensions object, or this cast throws ClassCastException.
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                pdf417.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // A value that does not parse as an integer throws NumberFormatException, both
                // here and for the error-correction hint.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionSize = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // An unknown or unsupported charset name makes Charset.forName throw.
                pdf417.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        return encodeMatrix(pdf417, contents, errorCorrectionSize, width, height, margin);
    }
}
