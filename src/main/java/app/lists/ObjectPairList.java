/*
 * Packs two objects, in order, into an array and returns the List that i_2.a builds from it.
 */
package app.lists;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectPairList {

    public static List<Object> listOf(Object element1, Object element2) {
        return i_2.a(new Object[]{element1, element2});
    }
}
