/*
 * Puts its seven arguments, in order, into a new Object array and returns the List that i_2.a
 * gives for it.
 */
package atws.activity.contractdetails4.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListSeven {
    public static List toList(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        return i_2.a(new Object[]{o, o1, o2, o3, o4, o5, o6});
    }
}
