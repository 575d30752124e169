/*
 * Packs both arguments, in order, into a two-element array and returns i_2.a's List.
 */
package atws.impact.contractdetails3.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectsToList2_01 {
    public static List toList(Object first, Object second) {
        return i_2.a(new Object[]{first, second});
    }
}
