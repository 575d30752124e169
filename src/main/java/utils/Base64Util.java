/*
 * Decodes Base64 text given as bytes, using Android's DEFAULT flags.
 */
package utils;

import android.util.Base64;

/**
 * Base64 text to bytes.
 */
public abstract class Base64Util {
    public static byte[] base64ToByte(byte[] base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
