package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class EncodingUtils {
    /**
     * The text's UTF-8 bytes in URL-safe Base64 without padding or line breaks, ready for a URL
     * parameter.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
