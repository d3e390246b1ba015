/*
 * Holds image header fields and an optional list of palette colours. The fields can be filled
 * through setters, by Gson under the annotated keys, or by decoding a little-endian byte array in
 * the byte constructor. toBytes writes the same fields back out through ByteConverter in a fixed
 * order. Adding a field means updating each of these paths that should carry it.
 */
package png;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import tlv.ByteConverter;

public class PngHeader {
    @SerializedName("width") private long width;

    public long getWidth() {
        return width;
    }

    /**
     * Writes width and height, then bitDepth, colorType, compression, filter and interlace, then
     * three values per palette entry; a null palette adds nothing after the fixed part. Returns
     * null if any write throws IOException, so callers must check the result.
     */
    public byte[] toBytes() {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            outputStream.write(ByteConverter.longToBytes(width));
            outputStream.write(ByteConverter.longToBytes(height));

            outputStream.write(ByteConverter.shortToBytes(bitDepth));
            outputStream.write(ByteConverter.shortToBytes(colorType));
            outputStream.write(ByteConverter.shortToBytes(compression));
            outputStream.write(ByteConverter.shortToBytes(filter));
            outputStream.write(ByteConverter.shortToBytes(interlace));

            if (palette != null) {
                for (PaletteEntry entry: palette) {
                    outputStream.write(ByteConverter.intToBytes(entry.getRed()));
                    outputStream.write(ByteConverter.intToBytes(entry.getGreen()));
                    outputStream.write(ByteConverter.intToBytes(entry.getBlue()));
                }
            }
        } catch (IOException e) {
            return null;
        }

        return outputStream.toByteArray();
    }

    @SerializedName("height") private long height;
    @SerializedName("bitDepth") private short bitDepth;
    @SerializedName("colorType") private short colorType;
    @SerializedName("compression") private short compression;
    @SerializedName("filter") private short filter;
    @SerializedName("interlace") private short interlace;
    /**
     * Stays null unless the byte constructor finds palette bytes or Gson reads a plte array.
     */
    @SerializedName("plte") private List<PaletteEntry> palette;

    public void setCompression(short compression) {
        this.compression = compression;
    }

    public void setFilter(short filter) {
        this.filter = filter;
    }

    public void setInterlace(short interlace) {
        this.interlace = interlace;
    }

    /**
     * Reads a 13-byte head in little-endian order: 4 bytes each for width and height, then one
     * byte for each of the five small fields. Each further 6 bytes form one palette entry of three
     * two-byte components, so a 25-byte array yields the head plus two entries. raw must hold at
     * least 13 bytes, and a tail that is not a multiple of 6 makes get throw
     * BufferUnderflowException.
     */
    public PngHeader(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(java.nio.ByteOrder.LITTLE_ENDIAN);

        width = ByteConverter.intToLong(buffer.getInt());
        height = ByteConverter.intToLong(buffer.getInt());

        bitDepth = ByteConverter.byteToShort(buffer.get());
        colorType = ByteConverter.byteToShort(buffer.get());
        compression = ByteConverter.byteToShort(buffer.get());
        filter = ByteConverter.byteToShort(buffer.get());
        interlace = ByteConverter.byteToShort(buffer.get());

        // An array of exactly 13 bytes skips the loop, and because the list below is created
        // lazily, palette then stays null rather than empty.
        while (buffer.position() < raw.length) {
            int r = ByteConverter.bytesToInt(new byte[] { buffer.get(), buffer.get() });
            int g = ByteConverter.bytesToInt(new byte[] { buffer.get(), buffer.get() });
            int b = ByteConverter.bytesToInt(new byte[] { buffer.get(), buffer.get() });

            var paletteEntry = new PaletteEntry(r, g, b);

            if (palette == null) {
                palette = new ArrayList<>();
            }
            palette.add(paletteEntry);
        }
    }

    public PngHeader() {
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public void setBitDepth(short bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setColorType(short colorType) {
        this.colorType = colorType;
    }
}
