/*
 * Casts any object to the platform's back-invoked callback type; a mismatched object throws
 * ClassCastException.
 */
package app.compat;

import android.window.OnBackInvokedCallback;

public abstract class BackInvokeCompat {
    public static OnBackInvokedCallback toBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }
}
