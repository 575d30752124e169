package common;

import com.connection.auth2.EncryptedToken;
import com.connection.auth2.XYZSessionTokenType;

/**
 * Encryption of session tokens for storage, by token type.
 */
public interface TelemetryBase {
    EncryptedToken encrypt(byte[] dataIn, XYZSessionTokenType key);

    EncryptedToken decrypt(EncryptedToken dataIn, XYZSessionTokenType key);
}
