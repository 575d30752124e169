/*
 * Packs three values, in order, into an array and returns i_2.a's List for that array.
 */
package impact;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectLists {

    public static List listOf(Object a, Object b, Object c) {
        return i_2.a(new Object[]{a, b, c});
    }
}
