package com.connection.auth2;

/**
 * Writes the 4-byte big-endian integers of the binary frames (the length after the "#%#%"
 * marker, class ids).
 */
public abstract class ByteEncoder {

    public static byte[] fromInt(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
