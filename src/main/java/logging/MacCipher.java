/*
 * Encrypts a string into one byte array that carries its own IV and integrity tag, and decrypts it
 * only after the tag checks out. encode and decode convert those bytes to and from single-line
 * Base64 text for storage. Every call derives the AES and HMAC keys afresh from the caller's key,
 * so the same key bytes must be passed to encrypt and decrypt.
 */
package logging;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import utils.CommonUtils2;

/**
 * Encrypt-then-MAC of short texts kept on the device: AES-128-CBC with a random IV, then an
 * HMAC-SHA256 over IV and cipher text. The two keys are derived from the given key bytes.
 * Layout: IV (16) | cipher text | MAC (32).
 */
public abstract class MacCipher {
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    public static byte[] encrypt(String text, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("enc", key, 16), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: "hello" is 5 bytes, which PKCS5 pads to one 16-byte block, so out is 16 +
            // 16 + 32 = 64 bytes.
            byte[] out = new byte[IV_LENGTH + body.length + MAC_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            // The MAC covers the IV and the cipher text, that is, everything in out before the tag
            // slot.
            byte[] mac = mac(key, out, IV_LENGTH + body.length);
            System.arraycopy(mac, 0, out, IV_LENGTH + body.length, MAC_LENGTH);
            return out;
        } catch (GeneralSecurityException e) {
            CommonUtils2.logErrorWithCause("MacCipher.encrypt failed", e);
            // Failure is logged and reported as null, so callers must check the result.
            return null;
        }
    }

    /**
     * The text, or null when the data is too short, was changed or was made with another key.
     */
    public static String decrypt(byte[] data, byte[] key) {
        // The shortest valid input is the IV, one padded block and the MAC, 64 bytes in all;
        // anything shorter cannot be output of encrypt.
        if (data == null || data.length < IV_LENGTH + 16 + MAC_LENGTH) {
            return null;
        }
        try {
            int bodyEnd = data.length - MAC_LENGTH;
            // The tag is checked before any decryption, so altered bytes never reach the cipher;
            // MessageDigest.isEqual compares without stopping early at the first differing byte.
            byte[] expected = mac(key, data, bodyEnd);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, bodyEnd, data.length))) {
                CommonUtils2.logError("MacCipher.decrypt: MAC mismatch");
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("enc", key, 16), "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            // Decrypts only the bytes between the IV and the tag, and padding is removed by the
            // cipher.
            return new String(cipher.doFinal(data, IV_LENGTH, bodyEnd - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            CommonUtils2.logErrorWithCause("MacCipher.decrypt failed", e);
            return null;
        }
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line; a null input gives null.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The bytes of the Base64 text, or null when it is not Base64.
     */
    public static byte[] decode(String text) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is returned here
            // as null.
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(derive("mac", key, 32), "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    /**
     * The key is the SHA-256 of the label followed by the key bytes, cut to length: 16 bytes for
     * AES-128 and all 32 for HMAC. The different labels give two separate keys from one input.
     */
    private static byte[] derive(String use, byte[] key, int length) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(use.getBytes(StandardCharsets.UTF_8));
        digest.update(key);
        return Arrays.copyOf(digest.digest(), length);
    }
}
