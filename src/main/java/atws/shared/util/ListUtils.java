package atws.shared.util;

import java.util.List;

public abstract class ListUtils {

    /**
     * Passes the three arguments, in order, as one array to i_2.a.
     */
    public static List listOf(Object a, Object b, Object c) {
        return androidx.camera.core.i_2.a(new Object[]{a, b, c});
    }
}
