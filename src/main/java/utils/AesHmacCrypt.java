/*
 * Encrypts and decrypts UTF-8 strings with AES, authenticates the ciphertext with HMAC-SHA256, and
 * wraps the result in URL-safe Base64 with no padding or line breaks. Both keys come from seed
 * strings hashed by deriveSha256Key, so any accepted seed gives a 32-byte key. encryptWithKeys
 * writes the 32-byte signature followed by the ciphertext. decryptWithKeys splits that layout and
 * checks the signature before it decrypts, throwing InvalidKeyException on a mismatch. encrypt and
 * decrypt use the default seeds, and both paths log a call that takes longer than slowCallNanos.
 */
package utils;

import android.util.Base64;

import control.Control;
import app.logging.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesHmacCrypt {
    /**
     * The 500 ms limit, expressed in nanoseconds so it can be compared with the System.nanoTime
     * differences below.
     */
    public static final long slowCallNanos = TimeUnit.MILLISECONDS.toNanos(500);

    public static String getDefaultSeed() {
        // Supplies the AES seed for encrypt and decrypt, while getDefaultKey supplies the HMAC
        // seed.
        return Control.getDdfgKey();
    }

    public static String decodeBase64String(String encoded) throws UnsupportedEncodingException {
        final byte[] src = encoded.getBytes("UTF-8");
        return new String(decodeBase64(src), "UTF-8");
    }

    public static byte[] decodeBase64(byte[] src) {
        // Uses the same flags as the encrypt and decrypt paths: URL-safe alphabet, no '=' padding
        // and no line wrapping.
        return Base64.decode(src, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String decrypt(String hash) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptWithKeys(hash, getDefaultSeed(), getDefaultKey());
    }

    public static String decryptWithKeys(String hash, String aesSeed, String hmacSeed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long now = System.nanoTime();

        final byte[] signedMsg = Base64.decode(hash, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        // The first 32 bytes are the HMAC-SHA256 tag written by encryptWithKeys, and the rest is
        // the AES ciphertext. If the input is shorter than 32 bytes, the signature copy is padded
        // with zeros and the payload copy throws, because its start index is past the end.
        final byte[] signature = Arrays.copyOfRange(signedMsg, 0, 32);
        final byte[] payload = Arrays.copyOfRange(signedMsg, 32, signedMsg.length);

        final SecretKeySpec hmacKey = new SecretKeySpec(deriveSha256Key(hmacSeed), "HMACSHA256");
        Mac hmac = Mac.getInstance("HMACSHA256");
        hmac.init(hmacKey);

        byte[] sig = hmac.doFinal(payload);

        // The tag recomputed over the payload must equal the stored tag before any decryption
        // happens.
        if (!MessageDigest.isEqual(signature, sig)) {
            throw new InvalidKeyException("HMAC signatures does not match!");
        }

        SecretKeySpec myKey = new SecretKeySpec(deriveSha256Key(aesSeed), "AES");
        // Uses the same transformation string as encryptWithKeys, so both sides agree on the mode
        // and padding the provider applies.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, myKey);
        byte[] res = cipher.doFinal(payload);

        // The variable now is reused to hold the elapsed nanoseconds.
        now = System.nanoTime() - now;

        if (now > slowCallNanos) {
            CommonUtils2.logWithFlag("AesHmacCrypt.decrypt took " + now + "ns", true);
        }

        return new String(res, "UTF-8");
    }

    public static String encodeBase64String(String msg) throws UnsupportedEncodingException {
        final byte[] decoded = msg.getBytes("UTF-8");
        return new String(encodeBase64(decoded), "UTF-8");
    }

    public static byte[] encodeBase64(byte[] decoded) {
        return Base64.encode(decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String encrypt(String msg) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptWithKeys(msg, getDefaultSeed(), getDefaultKey());
    }

    public static String encryptWithKeys(String msg, String aesSeed, String hmacSeed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long now = System.nanoTime();

        SecretKeySpec myKey = new SecretKeySpec(deriveSha256Key(aesSeed), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, myKey);
        byte[] res = cipher.doFinal(msg.getBytes("UTF-8"));

        final SecretKeySpec hmacKey1 = new SecretKeySpec(deriveSha256Key(hmacSeed), "HMACSHA256");
        Mac hmac = Mac.getInstance("HMACSHA256");
        hmac.init(hmacKey1);

        // The tag covers the ciphertext rather than the plaintext, which is exactly what
        // decryptWithKeys recomputes over its payload.
        byte[] signature = hmac.doFinal(res);
        // The layout is the 32-byte tag followed by the ciphertext. For example, a 16-byte
        // ciphertext gives a 48-byte buffer, which encodes to exactly 64 Base64 characters.
        byte[] signedMsg = new byte[res.length + signature.length];
        System.arraycopy(signature, 0, signedMsg, 0, signature.length);
        System.arraycopy(res, 0, signedMsg, signature.length, res.length);

        String ciphertext = new String(Base64.encode(signedMsg, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));

        now = System.nanoTime() - now;

        if (now > slowCallNanos) {
            CommonUtils2.logWithFlag("AesHmacCrypt.encrypt took " + now + "ns", true);
        }

        return ciphertext;
    }

    public static byte[] deriveSha256Key(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // A seed that StringUtils.isEmpty reports as empty is refused before any hashing.
        if (StringUtils.isEmpty(key)) {
            throw new InvalidKeyException("AES or HMAC seed is empty!");
        }

        final MessageDigest shaMessageDigest = MessageDigest.getInstance("SHA-256");
        final byte[] bytes = key.getBytes("UTF-8");
        shaMessageDigest.update(bytes, 0, bytes.length);
        // SHA-256 yields 32 bytes, which serve directly as the AES key and as the HMAC key.
        return shaMessageDigest.digest();
    }

    public static String getDefaultKey() {
        // Supplies the HMAC seed used by encrypt and decrypt.
        return ConfigHolder.instance().getKeySeed();
    }
}
