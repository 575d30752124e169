package utils;

/**
 * Helpers for decrypted account data.
 */
public abstract class AccountRelatedDataSubscription {
    /**
     * The decrypted bytes, or none when decryption gave nothing.
     */
    public static byte[] unwrap(byte[] bytes) {
        return bytes != null ? bytes : new byte[0];
    }
}
