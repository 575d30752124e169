package atws.activity.contractdetails;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class TwoItemListFactory {
    // Builds a list of the given items.
    public static List listOf(Object item1, Object item2) {
        // Both arguments are passed, in order, as one array.
        return i_2.a(new Object[]{item1, item2});
    }
}
