/*
 * Builds a List holding only the given object by passing a one-element array to a helper.
 */
package atws.shared.transactionhistory;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectListUtils {
    public static List asList(Object o) {
        return i_2.a(new Object[]{o});
    }
}
