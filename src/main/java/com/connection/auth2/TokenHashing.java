package com.connection.auth2;

import app.logging.EncryptedPayload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Short hashes of session tokens: the labels stored tokens are kept under and the hashes the
 * login request sends so the server can tell which tokens the device holds. A hash is the hex
 * text of the first 8 bytes of the SHA-256 digest of the token bytes (leading zeros stripped).
 */
public abstract class TokenHashing {

    public static final String ALGORITHM = "SHA-256";
    public static final int HASH_BYTES = 8;

    public static String hash(EncryptedPayload token) {
        if (token == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance(ALGORITHM).digest(TokenCodingUtil.stripLeadingZeros(token.toBytes()));
            StringBuilder sb = new StringBuilder(HASH_BYTES * 2);
            for (int i = 0; i < HASH_BYTES; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(ALGORITHM + " missing", e);
        }
    }

    /** Label of a stored soft token. */
    public static String computeLabel(EncryptedPayload token) {
        return hash(token);
    }

    /** Label of a stored TST. */
    public static String createLabel(EncryptedPayload token) {
        return hash(token);
    }

    /** Name of the token kind the TST access keeps. */
    public static String tstTokenName() {
        return XYZSessionTokenType.TST_TOKEN.tokenName();
    }

    /** Name of the token kind the read-only access keeps: the SHA-1 derived permanent token. */
    public static String getAlgorithmName() {
        return XYZSessionTokenType.PERM_TOKEN.tokenName();
    }

    /**
     * The token of the given kind the current token stands for: the token itself when it is of
     * that kind, the soft token derived from a TST, or the permanent token derived from a soft
     * token (both need the user name of the running authentication); null otherwise.
     */
    public static XYZSessionToken hashToken(XYZSessionToken token, XYZSessionTokenType type) {
        if (token == null || type == null) {
            return null;
        }
        XYZSessionTokenType own = token.getTokenType();
        if (own == type) {
            return token;
        }
        AuthenticationHandler handler = AuthenticationHandler.current.get();
        String username = handler != AuthenticationHandler.NULL_HANDLER ? handler.getUsername() : null;
        if (username == null) {
            return null;
        }
        if (type == XYZSessionTokenType.SOFT_TOKEN && own.isTstToken()) {
            return token.toSoftToken(username);
        }
        if (type == XYZSessionTokenType.PERM_TOKEN && own.isSoft()) {
            return token.toPermanent(username);
        }
        return null;
    }
}
