/*
 * Packs its single argument into a one-element array and returns i_2.a's List.
 */
package atws.impact.contractdetails3.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectsToList1_19 {
    public static List toList(Object element) {
        return i_2.a(new Object[]{element});
    }
}
