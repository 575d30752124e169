/*
 * Global mutable name and byte array, both null until their setters assign them.
 */
package app.capture;

public abstract class CaptureConfig {

    public static String name = null;

    public static byte[] data = null;

    public static void setName(String value) {
        name = value;
    }

    public static void setData(byte[] value) {
        data = value;
    }
}
