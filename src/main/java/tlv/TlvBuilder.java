/*
 * Writes every entry into one growing buffer. A container gets a zero placeholder length whose
 * position is pushed on a stack, endTag records the real length, and toByteArray patches all
 * recorded lengths into the finished bytes, so nested containers come out right.
 */
package tlv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Writes TLV entries (UINT16 tag, UINT16 length, value) in the given byte order. startTag opens a
 * container whose length endTag fills in; toByteArray hands out the message and empties the
 * builder for the next one.
 */
public class TlvBuilder {

    private final ByteOrder order;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Positions of the length fields of containers still open, innermost on top.
     */
    private final Deque<Integer> open = new ArrayDeque<>();
    /**
     * Pairs of length-field position and container length, applied only in toByteArray.
     */
    private final List<int[]> lengths = new ArrayList<>();

    public TlvBuilder(ByteOrder order) {
        this.order = order;
    }

    public TlvBuilder startTag(int tag) {
        writeShort(tag);
        open.push(out.size());
        writeShort(0);
        return this;
    }

    public TlvBuilder openTag(int tag) {
        return startTag(tag);
    }

    public TlvBuilder putTag(int tag, byte[] value) {
        byte[] bytes = value == null ? new byte[0] : value;
        writeShort(tag);
        // A null value gives a tag with length 0 and no value bytes.
        writeShort(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public TlvBuilder putEmptyTag(int tag) {
        return putTag(tag, null);
    }

    /** Closes the innermost open container. */
    public TlvBuilder endTag() {
        // With no container open, pop throws NoSuchElementException.
        int position = open.pop();
        // The length counts the bytes after the two-byte length field: a container holding one
        // entry of 2+2+1 bytes, with its length field at p, ends at p+2+5 and gets 5.
        lengths.add(new int[]{position, out.size() - position - 2});
        return this;
    }

    public byte[] toByteArray() {
        byte[] bytes = out.toByteArray();
        for (int[] length : lengths) {
            put(bytes, length[0], length[1]);
        }
        // The reset starts a fresh message; containers still open are dropped and keep their
        // placeholder length 0.
        out = new ByteArrayOutputStream();
        open.clear();
        lengths.clear();
        return bytes;
    }

    private void writeShort(int value) {
        byte[] bytes = new byte[2];
        put(bytes, 0, value);
        out.write(bytes, 0, 2);
    }

    private void put(byte[] bytes, int at, int value) {
        boolean little = order == ByteOrder.LITTLE_ENDIAN;
        // Only the low 16 bits are written: 0x1234 becomes {0x34, 0x12} little-endian and {0x12,
        // 0x34} big-endian.
        bytes[at] = (byte) (little ? value : value >> 8);
        bytes[at + 1] = (byte) (little ? value >> 8 : value);
    }
}
