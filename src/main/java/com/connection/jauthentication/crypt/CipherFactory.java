package com.connection.jauthentication.crypt;

import app.logging.Logger;

import com.connection.connect.ConnectionInfo;

/**
 * Factory which creates cipher algorithms and message ciphers
 */
public abstract class CipherFactory {

    /**
     * Creates cipher algorithm (DH algorithm), used for cteating cipher engine
     * @param info to read DH params from
     * @param logger to print error messages
     * @return new algorithm. Also refer to CipherAlgorithm class methods description.
     */
    public static DhParams createAlgorithm(ConnectionInfo info, Logger logger) {
        // Returns a CipherAlgorithm, the type AesMessageCipher casts its params to.
        return new CipherAlgorithm(info, logger);
    }

    /**
     * Create the AES message encryption cipher with already prepared key & IV.
     *
     * @param cipherParams - DhParams, providing key & IV for encryption
     * @param isEncryptor - true, if you want to create the cipher for encryption.
     *                      false, if you want to create cipher for decryption.
     * @param logger - to print error messages
     * @return new cipher object (check if it is ready with isReady())
     */
    public static MessageCipher createCipher(DhParams cipherParams, boolean isEncryptor, Logger logger) {
        // Never returns null. Construction failures are only logged, so callers must check
        // isReady() before encrypting or decrypting.
        return new AesMessageCipher(cipherParams, isEncryptor, logger);
    }

}
