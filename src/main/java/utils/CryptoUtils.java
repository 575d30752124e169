/*
 * Encrypts and decrypts text with CryptoHelper, keyed by the bytes of Control.getDdfgKey(), read
 * on every call. decryptToText instead passes the decrypted bytes through
 * AccountRelatedDataSubscription.unwrap and builds the String with the platform default charset.
 */
package utils;

import app.logging.CryptoHelper;
import control.Control;

public abstract class CryptoUtils {

    public static  String encrypt(String str) {
        final byte[] ddkey = Control.getDdfgKey().getBytes();
        return CryptoHelper.encryptWithKey(CryptoHelper.toBytes(str), ddkey);
    }

    public static  String decrypt(String str) {
        final byte[] ddkey = Control.getDdfgKey().getBytes();
        return CryptoHelper.toText(CryptoHelper.decryptBytes(str, ddkey));
    }

    public static String decryptToText(String str) {
        final byte[] ddkey = Control.getDdfgKey().getBytes();
        byte[] bytes = CryptoHelper.decryptBytes(str, ddkey);
        return new String(AccountRelatedDataSubscription.unwrap(bytes));
    }
}
