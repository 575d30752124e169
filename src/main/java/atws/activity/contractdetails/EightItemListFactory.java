/*
 * Puts the eight arguments, in order, into one Object array and returns the List that i_2.a
 * produces from it.
 */
package atws.activity.contractdetails;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class EightItemListFactory {
    // Builds a list of the given items.
    public static List listOf(Object item1, Object item2, Object item3, Object item4,
                              Object item5, Object item6, Object item7, Object item8) {
        return i_2.a(new Object[]{item1, item2, item3, item4, item5, item6, item7, item8});
    }
}
