package com.connection.auth2;

import java.util.Objects;
import utils.KeyValuePair;

public class EncryptedSecret extends KeyValuePair<EncryptionType, String> {

    /**
     * Both parts are expected. Each getter throws NullPointerException if its part is null.
     */
    public EncryptedSecret(EncryptionType e, String s2) {
        super(e, s2);
    }

    public String getSecret() {
        return Objects.requireNonNull(this.second);
    }

    public EncryptionType getEncryptionType() {
        return Objects.requireNonNull(this.first);
    }
}
