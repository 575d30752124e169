package com.connection.auth2;

/**
 * Reads the 4-byte big-endian integers that ByteEncoder writes.
 */
public abstract class ByteDecoder {

    /** The integer in the first four bytes. */
    public static int toInt(byte[] bytes) {
        return toInt(bytes, 0);
    }

    public static int toInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
