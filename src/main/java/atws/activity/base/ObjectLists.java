/*
 * Wraps the item in a one-element array, passes it to i_2.a and returns the List that call gives
 * back.
 */
package atws.activity.base;

import java.util.List;

public abstract class ObjectLists {
    public static List singletonList(Object item) {
        return androidx.camera.core.i_2.a(new Object[]{item});
    }

}
