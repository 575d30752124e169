/*
 * Wraps the Android key store to create, look up, delete and use RSA key pairs addressed by string
 * aliases that subclasses derive from caller objects through aliasOf. The constructor opens the
 * store once and records whether the first existing key lives in secure hardware. If opening
 * fails, keyStore stays null, and generateStoreKey, getKeyEntry, deleteKey and
 * detectHardwareBacked then return false, null or nothing. generateStoreKey creates 2048-bit RSA
 * pairs with PKCS#1 padding, and encrypt and decrypt apply the same RSA/ECB/PKCS1Padding
 * transformation with the public and private halves of an entry. ensureKeyExists ties these
 * together by loading an entry and regenerating it when the load fails or finds nothing.
 */
package app.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import atws.shared.persistent.TelemetryBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import app.logging.Logger;
import timing.Stopwatch;

import utils.ConfigHolder;

public abstract class KeyStoreAccessor2 {
    // Test hooks: when set, encrypt/decrypt throw to simulate key store failures.
    public static final AtomicBoolean simulateEncryptionFailure = new AtomicBoolean();
    public static final AtomicBoolean simulateDecryptionFailure = new AtomicBoolean();
    // Test hook: loading the entry whose alias matches this provider throws.
    public static AliasProvider aliasProvider;
    /**
     * Initialized before the constructor body runs, so the constructor can already log through
     * getLogger().
     */
    public final Logger logger = createLogger();
    public abstract Logger createLogger();
    /**
     * Assigned once at the end of the constructor; false when the store could not be opened or
     * held no readable key at that moment.
     */
    public final boolean hardwareBacked;
    /**
     * Null when opening the store failed; each synchronized method checks for null before using
     * it.
     */
    public volatile KeyStore keyStore;
    public KeyStoreAccessor2() {
        // A local is needed because a final field must be assigned exactly once, and the catch
        // path still has to reach that single assignment with false.
        boolean isHardwareBackedTmp = false;
        try {
            KeyStore store;
            if (ConfigHolder.instance().isDebugMode() && TelemetryBase.instance.simulateNoKeyStore()) {
                getLogger().info("MOBILEPLAT-4740: simulating no KeyStore");
                store = KeyStore.getInstance("MOBILEPLAT-4740");
            } else {
                store = KeyStore.getInstance("AndroidKeyStore");
            }
            if (store != null) {
                // load(null) initializes the Android key store, which takes no stream or password,
                // and must come before any alias or entry lookup.
                store.load(null);
                keyStore = store;
                // Runs after keyStore is assigned because detectHardwareBacked reads that field
                // and returns false while it is null.
                isHardwareBackedTmp = detectHardwareBacked();
                logKeyStoreState("Key store init done!");
            } else {
                getLogger().error(String.format("%s is missing", "AndroidKeyStore"));
            }
            keyStore = store;
        } catch (Throwable e) {
            // Any throw in the block above leaves the accessor without a store.
            keyStore = null;
            getLogger().exception("Key store init failed.", e);
        }
        hardwareBacked = isHardwareBackedTmp;
    }
    public byte[] decryptWithAlias(Object alias, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return decrypt(aliasOf(alias), data);
    }
    public byte[] decrypt(String alias, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (simulateDecryptionFailure.get()) {
            throw new KeyStoreException("Simulated Decryption Exception (BZ99573/99580)");
        }
        // Decryption needs the private half of the entry, while encrypt uses only the public key
        // from the entry's certificate.
        PrivateKey prk = getKeyEntry(alias).getPrivateKey();
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, prk);
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), output);
        // Plaintext length is known only once the stream ends, so bytes are collected one at a
        // time and copied to an array; a 2048-bit key turns one 256-byte block into at most 245
        // plaintext bytes.
        List<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        logger.log("data decrypted", true);
        return bytes;
    }
    /**
     * Does nothing when no store is open; otherwise removes the entry and logs the remaining
     * aliases.
     */
    public final synchronized void deleteKey(String alias) throws KeyStoreException {
        if (keyStore == null) {
            return;
        }
        keyStore.deleteEntry(alias);
        logKeyStoreState("Key deleted!");
    }
    public byte[] encryptWithAlias(Object alias, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, IOException, InvalidKeyException {
        return encrypt(aliasOf(alias), data);
    }
    public byte[] encrypt(String alias, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, IOException, InvalidKeyException {
        if (simulateEncryptionFailure.get()) {
            throw new KeyStoreException("Simulated Encryption exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry prk = getKeyEntry(alias);
        Key puk = prk.getCertificate().getPublicKey();
        Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        input.init(Cipher.ENCRYPT_MODE, puk);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
        cipherOutputStream.write(data);
        // close() runs the cipher's final step; RSA buffers all input until then, so outputStream
        // is empty before close, and after it up to 245 input bytes become exactly 256.
        cipherOutputStream.close();
        byte[] vals = outputStream.toByteArray();
        logger.log("data encrypted", true);
        return vals;
    }
    public abstract void logError(final String s, final Throwable t);
    public abstract String formatDate(Date date);
    /**
     * When the read throws or finds no entry, regenerates the key, replacing any existing entry.
     * If the read threw, the alias is also passed to removeKey; since errorMessage falls back to
     * toString(), any exception triggers that, e.g. a KeyStoreException without a message yields
     * its class name.
     */
    public void ensureKeyExists(Object alias, Context context) {
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        String errorMessage = null;
        try {
            privateKeyEntry = loadKeyEntry(alias);
        } catch (Throwable e) {
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = e.toString();
            }
            logError(String.format("Failed read key for %s", alias), e);
        }
        if (privateKeyEntry == null) {
            try {
                // Expiry 0 selects getExpiryMillis(alias), and true replaces any existing entry.
                generateKey(alias, 0, true, context);
            } catch (Throwable e) {
                logError(String.format("Failed generate key for %s", alias), e);
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                logError(String.format("Due error removed \"%s\" token:", alias) + errorMessage, null);
                // Runs after the generation attempt whatever its outcome, and only when the read
                // threw.
                removeKey(alias);
            }
        }
    }

    /**
     * The raw alias object is kept for the expiry lookup and logging, while the store itself is
     * keyed by aliasOf(alias).
     */
    public boolean generateKey(Object alias, long needToExpireTime, boolean updateIfAlreadyExist, Context ctx) {
        return generateStoreKey(alias, aliasOf(alias), needToExpireTime, updateIfAlreadyExist, ctx);
    }
    /**
     * Returns true when a new pair was generated, or when aliasKey already exists and
     * updateIfAlreadyExist is false; returns false when no store is open or generation throws.
     */
    public final synchronized boolean generateStoreKey(Object alias, String aliasKey, long needToExpireTime, boolean updateIfAlreadyExist, Context ctx) {
        if (keyStore == null) {
            return false;
        }
        if (needToExpireTime == 0) {
            needToExpireTime = getExpiryMillis(alias);
        }
        boolean generated = false;
        try {
            if (keyStore.containsAlias(aliasKey)) {
                if (!updateIfAlreadyExist) {
                    return true;
                }
                // deleteKey locks the same monitor, which this thread may re-enter.
                deleteKey(aliasKey);
            }
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Default validity ends 15 years from now; only a positive expiry replaces it, so an
            // expiry of -1 keeps now plus 15 years.
            end.add(Calendar.YEAR, 15);
            if (needToExpireTime > 0) {
                end.setTime(new Date(needToExpireTime));
            }
            logger.log(String.format("KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"", alias, formatDate(start.getTime()), formatDate(end.getTime())), true);
            Stopwatch loadingStopwatch = new Stopwatch();
            loadingStopwatch.start();
            // Generating through the AndroidKeyStore provider stores the new pair under aliasKey
            // in the same store this object reads.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // The padding must match the RSA/ECB/PKCS1Padding transformation used by encrypt and
            // decrypt, and 2048 bits fixes the 256-byte block size.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    aliasKey,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests("SHA-256", "SHA-512")
                    .setEncryptionPaddings("PKCS1Padding")
                    .setCertificateSerialNumber(BigInteger.TEN)
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .setKeySize(2048)
                    .build());
            KeyPair keyPair = generator.generateKeyPair();
            loadingStopwatch.stop();
            logger.log("Generated " + aliasKey + " " + loadingStopwatch.summary(), true);
            if (isVerboseLogging()) {
                logger.log("\n prk=" + keyPair.getPrivate() + "\n puk=" + keyPair.getPublic(), true);
            }
            generated = true;
        } catch (Exception e) {
            logger.exception("Failed to generate key store key!", e);
        }

        return generated;
    }
    public boolean isHardwareBacked() {
        return hardwareBacked;
    }
    /**
     * Only the first alias the store enumerates is examined, so an empty store gives false; an
     * entry that is not a private key, or any lookup error, is logged and also gives false.
     */
    public final synchronized boolean detectHardwareBacked() throws KeyStoreException {
        if (keyStore == null) {
            return false;
        }
        boolean result = false;
        Enumeration<String> aliases = keyStore.aliases();
        if (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
                Key key = getKeyEntry(alias).getPrivateKey();
                // KeyInfo is obtained through a KeyFactory from the AndroidKeyStore provider for
                // the key's own algorithm.
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                result = keyInfo.isInsideSecureHardware();
            } catch (Exception e) {
                logError("isHardwareBackedKeyStore error: " + e, e);
            }
        }
        return result;
    }
    /**
     * Maps a caller's typed value to the string alias under which its store entry lives.
     */
    public abstract String aliasOf(Object signupType);
    /**
     * Throws when the mapped alias equals aliasProvider's alias; otherwise reads the entry.
     */
    public KeyStore.PrivateKeyEntry loadKeyEntry(Object type) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        String keyAlias = aliasOf(type);
        if (aliasProvider != null && TextUtils.equals(keyAlias, aliasProvider.alias())) {
            throw new KeyStoreException("Simulated KeyEntry Exception (MOBILEPLAT-163, MOBILEPLAT-11612)");
        }
        return getKeyEntry(keyAlias);
    }
    /**
     * Returns null when no store is open or no entry exists under alias; a non-private-key entry
     * makes the cast throw ClassCastException.
     */
    public final synchronized KeyStore.PrivateKeyEntry getKeyEntry(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        if (keyStore == null) {
            return null;
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }
    /**
     * Always logs the message; aliases are listed only when a store is open and verbose logging is
     * on, otherwise the message is followed by a newline and [].
     */
    public final synchronized void logKeyStoreState(String message) throws KeyStoreException {
        List<String> aliases = new ArrayList<>();
        if (keyStore != null && isVerboseLogging()) {
            Enumeration<String> keys = keyStore.aliases();
            while (keys.hasMoreElements()) {
                aliases.add(keys.nextElement());
            }
        }
        logger.log(message + '\n' + aliases.toString(), true);
    }
    public abstract boolean isVerboseLogging();
    public Logger getLogger() {
        return logger;
    }

    /**
     * Default end time in epoch milliseconds used when generateStoreKey receives 0; zero or less
     * keeps the 15-year validity.
     */
    public abstract long getExpiryMillis(Object alias);

    /**
     * Called by ensureKeyExists after regeneration when reading the key threw.
     */
    public abstract void removeKey(Object alias);
}
