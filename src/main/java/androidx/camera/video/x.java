/*
 * Hands value to i_2.a inside a fresh one-element array, returning that call's List.
 */
package androidx.camera.video;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class x {

    public static List a(Object value) {
        return i_2.a(new Object[]{value});
    }

}
