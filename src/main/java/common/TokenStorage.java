/*
 * Encrypts token bytes with AES-CTR under keys drawn once when the class loads, and decrypts them
 * through the single shared instance. store derives the IV from an HMAC of the token type and
 * bytes, puts it in front of the cipher text and wraps the result as an EncryptedToken. load reads
 * the IV back from the first 16 bytes and decrypts the rest. Both turn any crypto failure into an
 * IllegalStateException.
 */
package common;

import com.connection.auth2.EncryptedToken;
import com.connection.auth2.EncryptionType;
import com.connection.auth2.XYZSessionTokenType;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps token bytes encrypted while they sit in memory, under a key made for this process.
 * The encryption is deterministic (the IV is a MAC of the bytes), so equal tokens stay equal
 * when encrypted. Layout: IV (16) | AES-CTR cipher text.
 */
public final class TokenStorage {
    private static final TokenStorage INSTANCE = new TokenStorage();
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec encKey;
    private final SecretKeySpec macKey;

    private TokenStorage() {
        // The 48 random bytes are split into a 16-byte AES-128 key and a 32-byte HMAC-SHA256 key.
        // Because they are drawn once per process, the plain bytes come back only within the same
        // process.
        byte[] keys = new byte[48];
        new SecureRandom().nextBytes(keys);
        encKey = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 16), "AES");
        macKey = new SecretKeySpec(Arrays.copyOfRange(keys, 16, 48), "HmacSHA256");
    }

    public static TokenStorage getInstance() {
        return INSTANCE;
    }

    public EncryptedToken store(byte[] data, XYZSessionTokenType type) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            // The type's ordinal goes into the MAC before the data, so the same bytes stored as
            // two types get different IVs and cipher texts.
            mac.update((byte) type.ordinal());
            // Only the first 16 of the MAC's 32 bytes are kept, which is the AES block size CTR
            // needs for its initial counter.
            byte[] iv = Arrays.copyOf(mac.doFinal(data), IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            // The IV is copied into a buffer sized for both parts, and the body follows it, giving
            // the IV | cipher text layout that load expects.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return EncryptedToken.create(out, EncryptionType.FALLBACK);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("in-memory token encryption failed", e);
        }
    }

    /**
     * The plain bytes of a stored token.
     */
    public EncryptedToken load(EncryptedToken stored, XYZSessionTokenType type) {
        if (stored == null) {
            return null;
        }
        byte[] raw = stored.getData();
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The first 16 bytes become the IV and the rest is decrypted. CTR keeps the output the
            // same length as the token.
            cipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(raw, 0, IV_LENGTH));
            return EncryptedToken.createNative(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("in-memory token decryption failed", e);
        }
    }
}
