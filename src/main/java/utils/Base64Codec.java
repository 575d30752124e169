package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (standard alphabet, no line breaks) of texts and bytes.
 */
public abstract class Base64Codec {

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * The Base64 of the text's UTF-8 bytes.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
