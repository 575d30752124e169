/*
 * Pairs an encryption type with a secret string as the two halves of a key-value pair; each getter
 * throws NullPointerException when its half is null.
 */
package com.connection.auth2;

import java.util.Objects;
import utils.KeyValuePair;

public class EncryptedSecret extends KeyValuePair<EncryptionType, String> {

    public EncryptedSecret(EncryptionType encryptionType, String secret) {
        super(encryptionType, secret);
    }

    public String getSecret() {
        return Objects.requireNonNull(this.second);
    }

    public EncryptionType getEncryptionType() {
        return Objects.requireNonNull(this.first);
    }
}
