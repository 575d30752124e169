/*
 * Encrypts and decrypts bytes with AES in GCM mode, under a 32-byte key that key() derives with
 * SHA-256. encryptWithKey makes the Base64 text, and decryptBytes reads it back with the same key
 * bytes. toBytes and toText convert between strings and their UTF-8 bytes. Crypto failures are
 * logged and returned as null, not thrown.
 */
package app.logging;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import utils.CommonUtils2;

/**
 * AES-256-GCM under a key hashed from the given key bytes; the encrypted form is Base64 text of
 * IV (12) | cipher text.
 */
public abstract class CryptoHelper {
    /**
     * Nonce length in bytes. It is also the offset where the cipher text starts in the encoded
     * bytes.
     */
    private static final int IV_LENGTH = 12;

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String encryptWithKey(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each call, so the same data and key give different text each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(key), new GCMParameterSpec(128, iv));
            // The output is the data followed by the 16-byte GCM tag: 5 data bytes give a 21-byte
            // body and 33 bytes after the IV.
            byte[] body = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            CommonUtils2.logErrorWithCause("CryptoHelper.encryptWithKey failed", e);
            return null;
        }
    }

    /**
     * The plain bytes, or null when the text is not what encryptWithKey made with this key.
     */
    public static byte[] decryptBytes(String text, byte[] key) {
        if (text == null) {
            return null;
        }
        try {
            byte[] raw = Base64.decode(text, Base64.NO_WRAP);
            // Too short to hold an IV and any cipher text.
            if (raw.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(key), new GCMParameterSpec(128, raw, 0, IV_LENGTH));
            // A wrong key or altered bytes fail the tag check with a GeneralSecurityException,
            // which gives null. Text that isn't Base64 ends up the same way, through
            // IllegalArgumentException.
            return cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            CommonUtils2.logError("CryptoHelper.decryptBytes failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec key(byte[] key) throws GeneralSecurityException {
        // Key bytes of any length hash to 32 bytes, which gives AES-256.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
