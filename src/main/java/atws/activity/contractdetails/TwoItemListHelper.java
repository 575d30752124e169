package atws.activity.contractdetails;

import androidx.camera.core.i_2;

import java.util.List;

/**
 * Same signature and body as TwoItemListFactory.listOf.
 */
public abstract class TwoItemListHelper {
    // Builds a list of the given items.
    public static List listOf(Object item1, Object item2) {
        return i_2.a(new Object[]{item1, item2});
    }
}
