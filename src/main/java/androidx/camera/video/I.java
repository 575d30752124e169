/*
 * Wraps value in a one-element Object array and returns the List that i_2.a gives back.
 */
package androidx.camera.video;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class I {

    public static List a(Object value) {
        return i_2.a(new Object[]{value});
    }

}
