/*
 * Static helpers that turn numbers into little-endian byte arrays and back, keeping only the low
 * bytes when writing and widening as unsigned when reading.
 */
package tlv;

/**
 * Little-endian conversions for the UAF TLV fields (the FIDO UAF TLV encoding is little-endian):
 * shortToBytes writes a UINT8, intToBytes a UINT16, longToBytes and toBytes a UINT32. The readers
 * widen their input as unsigned values.
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static byte[] shortToBytes(short value) {
        // Keeps only the low 8 bits: 0x1234 gives {0x34}.
        return new byte[]{(byte) value};
    }

    public static byte[] intToBytes(int value) {
        // Bits above 16 are dropped: 0x12345 gives {0x45, 0x23}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] longToBytes(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] toBytes(long value) {
        return longToBytes(value);
    }

    public static int toInt(short value) {
        // The mask removes sign extension: (short) -1 gives 65535, not -1.
        return value & 0xFFFF;
    }

    public static int toInt(byte value) {
        return value & 0xFF;
    }

    public static int toInt(int value) {
        return value;
    }

    /** An unsigned little-endian number of up to four bytes; an empty array gives 0. */
    public static int toInt(byte[] bytes) {
        int result = 0;
        // Works from the last, most significant byte down, and ignores bytes past the fourth:
        // {0x34, 0x12} gives 0x1234.
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    /** A status code or attestation type: a UINT16, or a UINT8 when only one byte is given. */
    public static int toCode(byte[] bytes) {
        // Longer arrays are cut to their first two bytes: {0x01, 0x00, 0xFF} gives 1.
        return toInt(bytes.length > 2 ? new byte[]{bytes[0], bytes[1]} : bytes);
    }

    public static int bytesToInt(byte[] bytes) {
        return toInt(bytes);
    }

    public static short byteToShort(byte value) {
        return (short) (value & 0xFF);
    }

    public static long bytesToLong(byte[] bytes) {
        // Four bytes with the top bit set, such as {0, 0, 0, 0x80}, make a negative int, so the
        // value is widened unsigned to 0x80000000L.
        return intToLong(toInt(bytes));
    }

    public static long intToLong(int value) {
        return value & 0xFFFFFFFFL;
    }
}
