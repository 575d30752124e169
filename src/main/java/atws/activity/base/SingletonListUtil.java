package atws.activity.base;

import java.util.List;

/**
 * Static helper only; declared abstract so it is never instantiated.
 */
public abstract class SingletonListUtil {
    // Wraps a single value in a list
    public static List wrapInList(Object value) {
        return androidx.camera.core.i_2.a(new Object[]{value});
    }
}
