/*
 * Passes two objects, in order, as an array to i_2.a.
 */
package atws.shared.web;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class PairList {
    public static List of(Object first, Object second) {
        return i_2.a(new Object[]{first, second});
    }
}
