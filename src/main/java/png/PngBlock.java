package png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import tlv.ByteConverter;

public class PngBlock {
    private int id;
    private short mode;
    private long timestamp;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * Writes a fixed 15-byte record: id 2, mode 1, timestamp 4, then left, top, right and bottom
     * at 2 each. Only the leading bytes of each converted value are kept, so this order must match
     * the constructor.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        outputStream.write(ByteConverter.intToBytes(id), 0, 2);
        outputStream.write(ByteConverter.shortToBytes(mode), 0, 1);
        outputStream.write(ByteConverter.longToBytes(timestamp), 0, 4);
        outputStream.write(ByteConverter.intToBytes(left), 0, 2);
        outputStream.write(ByteConverter.intToBytes(top), 0, 2);
        outputStream.write(ByteConverter.intToBytes(right), 0, 2);
        outputStream.write(ByteConverter.intToBytes(bottom), 0, 2);

        return outputStream.toByteArray();
    }

    /**
     * Reads the layout that toBytes writes. If raw is shorter than 15 bytes, the unread arrays
     * stay zero-filled and no error is raised. Extra bytes are ignored.
     */
    public PngBlock(byte[] raw) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(raw);

        byte[] idRaw = new byte[2];
        byte[] modeRaw = new byte[1];
        byte[] timestampRaw = new byte[4];
        byte[] leftRaw = new byte[2];
        byte[] topRaw = new byte[2];
        byte[] rightRaw = new byte[2];
        byte[] bottomRaw = new byte[2];

        inputStream.read(idRaw, 0, 2);
        inputStream.read(modeRaw, 0, 1);
        inputStream.read(timestampRaw, 0, 4);
        inputStream.read(leftRaw, 0, 2);
        inputStream.read(topRaw, 0, 2);
        inputStream.read(rightRaw, 0, 2);
        inputStream.read(bottomRaw, 0, 2);

        id = ByteConverter.bytesToInt(idRaw);
        mode = ByteConverter.byteToShort(modeRaw[0]);
        timestamp = ByteConverter.bytesToLong(timestampRaw);
        left = ByteConverter.bytesToInt(leftRaw);
        top = ByteConverter.bytesToInt(topRaw);
        right = ByteConverter.bytesToInt(rightRaw);
        bottom = ByteConverter.bytesToInt(bottomRaw);
    }

    /**
     * Empty block, to be filled through the setters before toBytes.
     */
    public PngBlock() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
