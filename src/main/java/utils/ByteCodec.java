/*
 * Each input byte becomes two hex characters, high half first, returned as ASCII bytes.
 */
package utils;

import java.nio.charset.StandardCharsets;

/**
 * Bytes as lower-case hex text: {0x01, 0xAF} gives "01af".
 */
public abstract class ByteCodec {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] encodeBytes(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign bits: 0xAF shifts to 0xFFFFFFFA, masked to 10, giving 'a'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out).getBytes(StandardCharsets.US_ASCII);
    }
}
