/*
 * Lists two encryption kinds; LoadedTokenData picks FALLBACK when the fallback flag is set.
 */
package com.connection.auth2;

public enum EncryptionType {
    NATIVE_API, FALLBACK
}
