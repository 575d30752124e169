package utils;

import android.util.Base64;

/**
 * Bytes to their Base64 text (as ASCII bytes, no line breaks): {0x81} gives "gQ=="; and back.
 */
public abstract class ByteEncoder {
    public static byte[] encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
