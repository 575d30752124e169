/*
 * Packs the three arguments, in parameter order, into one array and returns i_2.a's List.
 */
package atws.impact.contractdetails3.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectsToList3_01 {
    public static List toList(Object first, Object second, Object third) {
        return i_2.a(new Object[]{first, second, third});
    }
}
