/*
 * Passes content as the only element of a new Object array to i_2.a and returns its List.
 */
package androidx.camera.video;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class H_2 {

    public static List a(Object content) {
        return i_2.a(new Object[]{content});
    }

}
