package a8;

import java.nio.charset.StandardCharsets;

/**
 * Platform text helpers of the byte buffers.
 */
public abstract class D {

    /** The UTF-8 bytes of the text. */
    public static byte[] a(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
