package com.connection.jauthentication.crypt;

/**
 * Defines interface which should have any encryption/decryption engine, if it want to work with this library
 * It's the interface for reusable Encryptor or Decryptor (each is separate)
 */
public interface MessageCipher {

    /**
     * Encrypt and then encode the message string.
     * @param rawMessage to encrypt
     * @return encoded string. See StringUtils. Or null if something went wrong.
     */
    String encrypt2(final String rawMessage);

    /**
     * In AesMessageCipher, false means construction failed, and encrypt2 and decrypt2 then log and
     * return null.
     */
    boolean isReady();

    /**
     * Decrypt the encoded message string
     * WARNING: message MUST be not empty (non null)
     * @param encryptedMessage to decrypt
     * @return byte array of decrypted data (part of encrypted data can be empty or whatever else...).
     *          Or null if something went wrong
     */
    byte[] decrypt2(final String encryptedMessage);


    /**
     * Encrypts and encodes the text; the same as encrypt2.
     */
    default String encrypt(final String rawMessage) {
        return encrypt2(rawMessage);
    }

}
