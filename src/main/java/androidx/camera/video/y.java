/*
 * Places single in a new one-element Object array and returns the List produced by i_2.a.
 */
package androidx.camera.video;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class y {

    public static List a(Object single) {
        return i_2.a(new Object[]{single});
    }

}
