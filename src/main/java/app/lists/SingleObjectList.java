/*
 * Wraps one object in an array and returns the List i_2.a builds.
 */
package app.lists;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class SingleObjectList {

    public static List<Object> listOf(Object element) {
        return i_2.a(new Object[]{element});
    }
}
