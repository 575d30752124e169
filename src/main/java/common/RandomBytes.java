package common;

import java.security.SecureRandom;

/**
 * Fills buffers with cryptographically strong random bytes.
 */
public abstract class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void fill(byte[] buffer) {
        RANDOM.nextBytes(buffer);
    }
}
