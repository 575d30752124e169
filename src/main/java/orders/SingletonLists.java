/*
 * Returns the List that i_2.a builds from a one-element array holding the element.
 */
package orders;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class SingletonLists {

    public static List singletonList(Object element) {
        return i_2.a(new Object[]{element});
    }
}
