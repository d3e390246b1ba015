// Stand-in for Play services Block Store's store request (its AAR is on Google's repository only).
package com.google.android.gms.auth.blockstore;

/** The bytes a storeBytes call writes. */
public final class StoreBytesData {
    private final byte[] bytes;

    private StoreBytesData(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }

    public static final class Builder {
        private byte[] bytes = new byte[0];

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(bytes);
        }
    }
}
