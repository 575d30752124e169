/*
 * Loads the FaceToolChecker native library in a static initializer and records in loaded whether
 * that worked; call hands an argument array to native code.
 */
package net.talriria.face.iad.capture.checker.nativelib;

public final class NativeInterface {
    public static boolean loaded;

    public static final native Object call(Object[] args);

    static {
        try {
            System.loadLibrary("FaceToolChecker");
            loaded = true;
        } catch (Throwable ignored) {
            loaded = false;
        }
    }
}
