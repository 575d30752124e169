package com.connection.jauthentication.crypt;

import app.logging.Logger;

import app.logging.StringUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance works in one direction and chains messages: after every message, iv becomes the
 * last ciphertext block. The encrypting and decrypting instances must therefore see the same
 * messages in the same order. Calls on one instance must not interleave, because cipher and iv
 * change with each message.
 */
public final class AesMessageCipher implements MessageCipher {

    /** AES block size in bytes */
    private static final int CIPHER_BLOCK_SIZE = 16;

    /** Transformation of the reusable cipher */
    private static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";

    /** Algorithm of the cipher key */
    private static final String CIPHER_KEY_ALGORITHM = "AES";

    /** Logger to print error messages */
    public final Logger logger;

    /** Flag indicates is the cipher can be used */
    public boolean ready;

    /** Flag indicates: is the cipher in encrypting mode */
    public boolean encrypting;

    /** Reusable object for encrypting/decrypting (AES) */
    public Cipher cipher;

    /** Initialization vector - replaced by the last cipher block after each message */
    public byte[] iv;

    /** Encryptor/decryptor key for AES (128-bit key) */
    public byte[] key;

    /** Key for HMAC SHA1 calculation */
    public byte[] macKey;

    /** DH algorithm, which provides keys for connection */
    public final CipherAlgorithm algorithm;

    /**
     * Create a cipher for message AES-128 encryption.
     * @param cipherParams - ready DH params, providing AES key & IV
     * @param isEncryptor  - which cipher to init (encryptor or decryptor)
     * @param logger - to print error messages
     */
    public AesMessageCipher(DhParams cipherParams, boolean isEncryptor, Logger logger) {

        // Throws ClassCastException if cipherParams is not a CipherAlgorithm.
        algorithm = (CipherAlgorithm) cipherParams;

        this.logger = logger;
        // On every early return below, ready stays false, so encrypt2 and decrypt2 log and return
        // null.
        if (!algorithm.isInited()) {
            logger.error("Error: CipherContext is not inited");
            return;
        }

        encrypting = isEncryptor;
        iv = new byte[CIPHER_BLOCK_SIZE];
        // 20 bytes is the HMAC-SHA1 output size, and it is also used as the MAC key length.
        macKey = new byte[20];
        key = new byte[CIPHER_BLOCK_SIZE];

        // Create reusable cipher
        try {
            cipher = Cipher.getInstance(CIPHER_TRANSFORM);
        } catch (Exception e) {
            logger.error("Error: Cipher creating error");
            return;
        }

        // Init it with proper key & IV
        if (encrypting) {
            try {
                // Key material layout in bytes: 0 encrypt key, 16 decrypt key, 32 encrypt IV, 48
                // decrypt IV, 64 encrypt MAC key, 84 decrypt MAC key. It must hold at least 104
                // bytes, or arraycopy throws and the cipher stays not ready.
                System.arraycopy(algorithm.getKeyMaterial(), 0, key, 0, CIPHER_BLOCK_SIZE);
                // iv must be filled before initCipher, because initCipher reads the iv field.
                System.arraycopy(algorithm.getKeyMaterial(), 2 * CIPHER_BLOCK_SIZE, iv, 0, CIPHER_BLOCK_SIZE);
                System.arraycopy(algorithm.getKeyMaterial(), 4 * CIPHER_BLOCK_SIZE, macKey, 0, 20);
                // and initialize it in Encrypt mode
                initCipher(Cipher.ENCRYPT_MODE, key);
            } catch (Exception e) {logger.error("Error: Cipher init error " + e.getMessage() + " : " + e.toString()); return;}
        } else {
            try {
                System.arraycopy(algorithm.getKeyMaterial(), 1 * CIPHER_BLOCK_SIZE, key, 0, CIPHER_BLOCK_SIZE);
                System.arraycopy(algorithm.getKeyMaterial(), 3 * CIPHER_BLOCK_SIZE, iv, 0, CIPHER_BLOCK_SIZE);
                System.arraycopy(algorithm.getKeyMaterial(), 4 * CIPHER_BLOCK_SIZE + 20, macKey, 0, 20);
                initCipher(Cipher.DECRYPT_MODE, key);
            } catch (Exception e) {logger.error("Error: Cipher init error"); return;}
        }// decrypting

        // The padding, MAC offsets and IV chaining all assume 16-byte blocks, so any other block
        // size leaves the cipher not ready.
        if (cipher.getBlockSize() != CIPHER_BLOCK_SIZE) return;

        ready = true;
    }

    /**
     * Initialize the cipher with given params - to encrypt or to decrypt
     * @param encryptMode  - see Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE fields
     * @param key  - AES-128bit key
     * @throws InvalidAlgorithmParameterException in case of error
     * @throws InvalidKeyException in case of corrupted key
     */
    public final void initCipher(int encryptMode, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Uses the current iv field, so calling this again after iv changes starts the next
        // message's chain from the new value.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, CIPHER_KEY_ALGORITHM);
        cipher.init(encryptMode, secretKeySpec, ivSpec);
    }

    /**
     * Encrypt and then encode the message string.
     * WARNING: message MUST be not empty (non null)
     * @param message to encrypt
     * @return encoded string. See StringUtils. Or null if something went wrong.
     */
    @Override
    public String encrypt2(final String message) {

        // WARNING: we prohibit encrypting zero-length messages!
        if (!encrypting || !ready || StringUtils.isEmpty(message)) {
            logger.error("You try to encrypt the message with decryptor; or encryptor is inValid; or message of zero length");
            return null;
        }

        // Uses the platform default charset, so the decrypted bytes must be decoded with the same
        // charset.
        byte[] rawMessage = message.getBytes();

        // re-counting padding size
        int msgPaddingSize = (cipher.getBlockSize() - (rawMessage.length % cipher.getBlockSize()));
        // Always adds 1 to 16 bytes, each holding the pad length. A 5-byte message gets 11 bytes
        // of value 11, and a 16-byte message gets a full extra block of value 16.
        int msgRealSize = rawMessage.length + msgPaddingSize;

        byte[] paddedMessage = new byte[msgRealSize];
        Arrays.fill(paddedMessage, (byte)msgPaddingSize);
        System.arraycopy(rawMessage, 0, paddedMessage, 0, rawMessage.length);

        // Our encrypted data and HMAC sha1, appended to it
        byte[] encryptedMsg = new byte[msgRealSize + 20];
        int outputSize;
        try {
            // Ciphertext fills encryptedMsg from offset 0, and the trailing 20 bytes stay free for
            // the MAC.
            outputSize = cipher.update(paddedMessage, 0, paddedMessage.length, encryptedMsg);
            cipher.doFinal();
        } catch (Exception e) {
            logger.error("CipherContext error: encrypt(): encryption error");
            return null;
        }

        // paranoic checks of output data
        if (outputSize != msgRealSize || outputSize < cipher.getBlockSize()) {
            logger.error("CipherContext error: encrypt(): wrong length");
            return null;
        }// if wrong output

        // Then calculate MAC and store it
        boolean success = hmacSha1(macKey, iv, encryptedMsg, outputSize);
        // The MAC covers the IV this message was encrypted with, so iv must not advance before
        // hmacSha1 runs.
        if (!success) {
            logger.error("CipherContext error: encrypt(): MAC calc failed");
            return null;
        }

        // rewrite internal IV
        System.arraycopy(encryptedMsg, outputSize - cipher.getBlockSize(), iv, 0, cipher.getBlockSize());
        // iv now holds the last ciphertext block, at offsets outputSize-16 to outputSize-1. A
        // reinit failure is only logged: the message is still returned and ready stays true.
        try {
            initCipher(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            logger.error("CipherContext.encrypt: cipher reinit failed");
        }

        // construct string to send
        String encodedString = StringUtils.encode(encryptedMsg);
        return encodedString;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Just verifies the MAC (last 20 bytes of message) - which is hmac-SHA1 of `iv` and the message content
     * @param macKey - for HMAC calculation
     * @param iv - initial vector of the cipher (16 bytes)
     * @param message - where last 20 bytes is MAC
     * @return true if MAC is valid, false if not
     */
    public final boolean verifyMac(byte[] macKey, byte[] iv, byte[] message) {
        // A null offset selects verify mode.
        return hmacSha1(macKey, iv, message, null);
    }

    /**
     * Calculates hmac-SHA1 of given message content
     * @param iv - initial vector of the cipher (16 bytes)
     * @param message - where last 20 bytes is MAC
     * @param offsetForWrite - is NULL, if only want to verify; if not - index where to write calculated MAC.
     * @return true if MAC is valid (if you are verifying), or true if no error
     */
    public final boolean hmacSha1(byte[] macKey, byte[] iv, byte[] message, Integer offsetForWrite) {
        final String HASH_ALGORITHM   = "SHA1";
        final int HASH_SIZE = 20;
        final String KEY_ALG = "HmacSHA1";

        // Stays false if any step throws, so an error reads the same as a MAC mismatch.
        boolean result = false;
        SecretKeySpec macKeySpec = new SecretKeySpec(macKey, HASH_ALGORITHM);

        try {
            // CALCULATE THE HMAC SHA1
            Mac hmacSha1 = Mac.getInstance(KEY_ALG);
            hmacSha1.init(macKeySpec);
            hmacSha1.update(iv);  // calculate HMAC over IV too
            // and calculate over given message
            byte[] rawMessage = new byte[message.length - HASH_SIZE];
            // A message shorter than 20 bytes gives a negative array size. That exception is
            // caught, and the method returns false.
            System.arraycopy(message, 0, rawMessage, 0, message.length - HASH_SIZE);
            hmacSha1.update(rawMessage);
            byte[] mac = hmacSha1.doFinal();

            if (offsetForWrite == null) {
                // "offsetForWrite" is NULL - it means, that we are not calculating, but verifying the mac
                byte[] extractedMac = new byte[HASH_SIZE];
                System.arraycopy(message, message.length - HASH_SIZE, extractedMac, 0, HASH_SIZE);
                // Takes the same time however many bytes match, so timing does not reveal how much
                // of the MAC was right.
                result = MessageDigest.isEqual(mac, extractedMac);
            } else {
                // write the mac into the given buffer
                System.arraycopy(mac, 0, message, offsetForWrite, HASH_SIZE);
                result = true;
            }// not calculating, but verifying

        } catch (Exception e) {
            logger.error("Error during MAC generating/verification");
        }
        return result;
    }

    /**
     * Decrypt the encoded message string
     * WARNING: message MUST be not empty (non null)
     * @param messageHex to decrypt
     * @return byte array of decrypted data (part of encrypted data can be empty or whatever else...).
     *          Or null if something went wrong
     */
    @Override
    public byte[] decrypt2(final String messageHex) {
        // WARNING: we prohibit decrypting zero-length messages (or null)
        if (encrypting || !ready || StringUtils.isEmpty(messageHex)) {
            logger.error("You try to decrypt the message with encryptor; or decryptor is inValid; or message of zero length");
            return null;
        }

        byte[] rawMessage = StringUtils.decode(messageHex);
        int bytesDecrypted;
        int blockSize = cipher.getBlockSize();
        int realMessageBodyLength = rawMessage.length - 20; // cut the HMAC SHA1

        // Check if length is >= blocksize(16) + 20(HMAC lenght) AND that message body is a multiple of block size
        if (rawMessage.length < blockSize + 20 || realMessageBodyLength % blockSize != 0) {
            // Example: 52 bytes passes (32 body + 20 MAC), and 36 passes (one block). 35 is too
            // short, and 40 leaves a 20-byte body that is not a whole block.
            logger.error("CipherContext error: decrypt(): wrong msg length");
            return null;
        }

        // VALIDATE MAC FIRST
        if (!verifyMac(macKey, iv, rawMessage)) {
            // Rejecting here leaves iv and cipher unchanged, so the next message is checked
            // against the same IV.
            logger.error("CipherContext error: decrypt(): MAC mismatch");
            return null;
        }

        // DECRYPT THE DATA!!!!!!
        byte[] decryptedMessageWithPadding = new byte[realMessageBodyLength];
        byte[] decryptedMessage;

        try {
            // Multiple of block size: Create a new byte array where we can store the original message (+ padding)
            byte[] clearData;
            // clearData is sized from rawMessage, which includes the 20 MAC bytes, so it is larger
            // than the body passed to update.
            if (rawMessage.length % blockSize == 0) {
                clearData = new byte[rawMessage.length];
            } else {
                // Non-multiple of block size: Round up to the next multiple of block size
                clearData = new byte[(int) Math.ceil((float) rawMessage.length / blockSize) * blockSize];
            }

            int bytesDecryptedTemp;
            int currIndex = 0;

            while (((bytesDecryptedTemp = cipher.update(rawMessage, 0, realMessageBodyLength, clearData)) != 0) &&
                    (bytesDecryptedTemp != realMessageBodyLength)) {
                System.arraycopy(clearData, 0, decryptedMessageWithPadding, currIndex, bytesDecryptedTemp);
                currIndex += bytesDecryptedTemp;
            }//while bytes exist

            // doFinal strips the padding, so the result can be shorter than the body. Bad padding
            // throws, and the method returns null with iv unchanged.
            byte[] lastBuffer = cipher.doFinal();
            System.arraycopy(lastBuffer, 0, decryptedMessageWithPadding, currIndex, lastBuffer.length);
            bytesDecrypted = currIndex + lastBuffer.length;
            decryptedMessage = Arrays.copyOf(decryptedMessageWithPadding, bytesDecrypted);
        } catch (Exception e) {
            logger.error("CipherContext error: decrypt(): decryption error: "+e);
            return null;
        }//exception

        // SET THE NEW IV VALUE
        // Finally, set the iv to the last received block
        System.arraycopy(rawMessage, rawMessage.length - 20 - blockSize, iv, 0, blockSize);
        // iv takes the last ciphertext block before the MAC, at offset length-36; for a 52-byte
        // message that is bytes 16 to 31. It is set only after a successful decrypt, matching the
        // encryptor.
        try {
            initCipher(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            logger.error("CipherContext.decrypt: cipher reinit failed");
        }

        return decryptedMessage;
    }

}
