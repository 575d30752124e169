package atws.lorvavia;

import AlvoVik.IPlatformAccessor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import utils.CommonUtils2;

/**
 * The authenticator's device key. An EC (P-256) key pair is made on activation; the service gets
 * its public half, and the private half is kept in the accessor's store, sealed with AES-GCM under
 * a key derived from the user's PIN (PBKDF2). A wrong PIN fails the seal's check, so the PIN is
 * never stored. Challenges are signed with SHA256withECDSA.
 */
public class LorvaViaStoreAccessor {
    private static final String PUBLIC_KEY = "lorvavia.publicKey";
    private static final String SEALED_KEY = "lorvavia.sealedKey";
    private static final String SALT = "lorvavia.salt";
    private static final String ACCESS_KEY_ALIAS = "lorvavia.access";
    private static final int PBKDF2_ROUNDS = 10000;
    private static final int IV_LENGTH = 12;

    private final IPlatformAccessor platform;

    public LorvaViaStoreAccessor(IPlatformAccessor platform) {
        this.platform = platform;
    }

    /**
     * Opens text sealed with the app's access key in the Android key store (AES-GCM, the 12-byte
     * IV first, Base64). Null when there is no such key or the text does not open.
     */
    public static String decryptString(String encrypted) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(ACCESS_KEY_ALIAS, null);
            if (key == null) {
                return null;
            }
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CommonUtils2.logWarning("LorvaViaStoreAccessor.decryptString failed: " + e);
            return null;
        }
    }

    /**
     * Seals text with the app's access key in the Android key store (made on first use), in the
     * form decryptString opens. Null when the key store cannot be used.
     */
    public static String encryptString(String text) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(ACCESS_KEY_ALIAS, null);
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(ACCESS_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                key = generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(body, 0, data, iv.length, body.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            CommonUtils2.logWarning("LorvaViaStoreAccessor.encryptString failed: " + e);
            return null;
        }
    }

    /**
     * A device key exists.
     */
    public boolean isEnabled() {
        return platform.getString(SEALED_KEY) != null;
    }

    public void reset() {
        platform.putString(PUBLIC_KEY, null);
        platform.putString(SEALED_KEY, null);
        platform.putString(SALT, null);
    }

    /**
     * Makes a new device key sealed under the PIN, replacing any earlier one.
     *
     * @return the public key, X.509 encoded in Base64
     */
    public String createKey(String pin) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        seal(pair.getPrivate(), pin);
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        platform.putString(PUBLIC_KEY, publicKey);
        return publicKey;
    }

    public String getPublicKey() {
        return platform.getString(PUBLIC_KEY);
    }

    /**
     * Opens the private key; a wrong PIN throws (AEADBadTagException).
     */
    public PrivateKey unlock(String pin) throws GeneralSecurityException {
        String sealed = platform.getString(SEALED_KEY);
        if (sealed == null || pin == null) {
            throw new GeneralSecurityException("no device key");
        }
        byte[] data = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        byte[] encoded = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Seals the key again under a new PIN; the old PIN must open it.
     */
    public void changePin(String oldPin, String newPin) throws GeneralSecurityException {
        seal(unlock(oldPin), newPin);
    }

    /**
     * Signs the text with the device key.
     *
     * @return the SHA256withECDSA signature in Base64
     */
    public String sign(String pin, String text) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(unlock(pin));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private void seal(PrivateKey key, String pin) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        platform.putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP));
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(key.getEncoded());
        byte[] data = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(body, 0, data, IV_LENGTH, body.length);
        platform.putString(SEALED_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    private SecretKeySpec pinKey(String pin) throws GeneralSecurityException {
        String salt = platform.getString(SALT);
        if (salt == null) {
            throw new GeneralSecurityException("no salt");
        }
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), PBKDF2_ROUNDS, 256);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }
}
