/*
 * Wraps calls into NativeInterface.call. Each call is made only when the loaded flag is set, and
 * an UnsatisfiedLinkError is caught, so a missing library yields a fallback value instead of an
 * error. The first element of each argument array picks the operation: 5 with a string returns an
 * int, 1 with false returns nothing used, and 3 with an array returns a count-like int.
 */
package app.capture;

import net.talriria.face.iad.capture.checker.nativelib.NativeInterface;

public abstract class NativeBridge {

    // Returns -1 when the native library is unavailable or gives no integer.
    public static int queryInt(String str) {
        int i = -1;
        try {
            if (NativeInterface.loaded) {
                Object call = NativeInterface.call(new Object[]{Integer.valueOf(5), str});
                if (call instanceof Integer) {
                    i = ((Integer) call).intValue();
                }
            }
        } catch (UnsatisfiedLinkError e) {
        }
        return i;
    }

    /**
     * Sends operation 1 with false; nothing happens when the library is not loaded, and a link
     * failure is swallowed.
     */
    public static void disableNative() {
        try {
            if (NativeInterface.loaded) {
                NativeInterface.call(new Object[]{Integer.valueOf(1), Boolean.FALSE});
            }
        } catch (UnsatisfiedLinkError e) {
        }
    }

    // True only when the native call returns a positive integer.
    public static boolean checkNative(Object[] objArr) {
        int i = 0;
        try {
            if (NativeInterface.loaded) {
                Object call = NativeInterface.call(new Object[]{Integer.valueOf(3), objArr});
                if (call instanceof Integer) {
                    i = ((Integer) call).intValue();
                }
            }
        } catch (UnsatisfiedLinkError e) {
        }
        // Example: a native result of 2 gives true, while 0, a negative value, a non-Integer
        // result or an unloaded library all leave i at 0 or below and give false.
        if (i > 0) {
            return true;
        }
        return false;
    }
}
