package atws.impact.options;

import androidx.camera.core.i_2;

import java.util.List;

/**
 * Builds the single-action filter list for the scroll-up broadcast.
 */
public abstract class ListUtils {
    // Wraps a single element into a list
    public static List listOf(Object obj) {
        List of = i_2.a(new Object[]{obj});
        return of;
    }
}
