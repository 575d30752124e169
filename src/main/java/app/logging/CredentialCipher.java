package app.logging;

import android.util.Base64;

import logging.MacCipher;

/**
 * Encryption of stored login names (encrypt-then-MAC, see logging.MacCipher), with the Base64
 * text form they are stored in.
 */
public abstract class CredentialCipher {

    public static byte[] encrypt(String text, byte[] key) {
        return MacCipher.encrypt(text, key);
    }

    /**
     * The text, or null when the data was changed or made with another key.
     */
    public static String decrypt(byte[] data, byte[] key) {
        return MacCipher.decrypt(data, key);
    }

    public static String toText(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The bytes of the stored Base64 text; null when it is not Base64.
     */
    public static byte[] toBytes(String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
