package com.connection.jauthentication.crypt;

import java.math.BigInteger;

/**
 * Diffie-Hellman parameters, used to create message ciphers
 */
public interface DhParams {

    /**
     * The values the key exchange request sends: the 1024-bit value this side shares (its public
     * value) and the generator of the Diffie-Hellman group.
     */
    BigInteger getPrime();
    BigInteger getGenerator();

    /**
     * Verifies the given message.
     *
     * @param msgDataForTesting - message to verify
     * @return AuthResult, result of verification
     */
    AuthResult verify(String msgDataForTesting);
}
