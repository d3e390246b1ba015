/*
 * Parses recursively: the outer call covers the whole array, and each container starts a nested
 * call bounded by its own value, with every level appending to one shared list. A false return at
 * any level ends reading at all levels and keeps the entries read so far.
 */
package tlv;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads TLV bytes (UINT16 tag, UINT16 length, value) into a flat list in message order. A tag with
 * bit 0x1000 set is a container (FIDO UAF Authenticator Commands, "TLV"): it appears as a TlvRoot
 * followed by the entries inside it. Reading stops at an entry that runs past its container.
 */
public class TlvReader {

    private final ByteOrder order;

    public TlvReader(ByteOrder order) {
        this.order = order;
    }

    /** At most maxEntries entries are returned. */
    public List<TlvEntry> read(int maxEntries, byte[] data) {
        List<TlvEntry> entries = new ArrayList<>();
        read(data, 0, data.length, maxEntries, entries);
        return entries;
    }

    private boolean read(byte[] data, int start, int end, int maxEntries, List<TlvEntry> entries) {
        int position = start;
        // Fewer than four remaining bytes cannot hold a header, so they are skipped without
        // failing the read.
        while (position + 4 <= end) {
            int tag = readShort(data, position);
            int length = readShort(data, position + 2);
            int offset = position + 4;
            // An entry that overruns its bounds, or a list that has reached maxEntries, stops the
            // whole read; maxEntries counts containers and nested entries together.
            if (offset + length > end || entries.size() >= maxEntries) {
                return false;
            }
            // Each entry gets its own copy of its value, so a container's value also holds its
            // children's bytes.
            byte[] value = Arrays.copyOfRange(data, offset, offset + length);
            if ((tag & 0x1000) != 0) {
                // The container is added before its children, which keeps message order.
                entries.add(new TlvRoot(tag, value, offset, length));
                if (!read(data, offset, offset + length, maxEntries, entries)) {
                    return false;
                }
            } else {
                entries.add(new TlvEntry(tag, value));
            }
            // Moves past this entry's value; for a container this skips the children just read.
            position = offset + length;
        }
        return true;
    }

    private int readShort(byte[] data, int at) {
        int first = data[at] & 0xFF;
        int second = data[at + 1] & 0xFF;
        // The bytes {0x01, 0x02} read as 0x0201 little-endian and as 0x0102 big-endian.
        return order == ByteOrder.LITTLE_ENDIAN ? first | (second << 8) : (first << 8) | second;
    }

    public static class TlvEntry {
        private final int tag;
        private final byte[] value;

        TlvEntry(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        public int getTag() {
            return tag;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /** A container; its offset is the index of its value's first byte in the array read. */
    public static class TlvRoot extends TlvEntry {
        private final int offset;
        /**
         * Always equal to the length of the value array.
         */
        private final int length;

        TlvRoot(int tag, byte[] value, int offset, int length) {
            super(tag, value);
            this.offset = offset;
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public int getOffset() {
            return offset;
        }
    }
}
