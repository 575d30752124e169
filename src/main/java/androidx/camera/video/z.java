/*
 * Returns the List that i_2.a produces for a one-element array holding item.
 */
package androidx.camera.video;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class z {

    public static List a(Object item) {
        return i_2.a(new Object[]{item});
    }

}
