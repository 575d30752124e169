/*
 * Passes one object as a one-element array to i_2.a.
 */
package atws.shared.web;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class SingleItemList {
    public static List of(Object obj) {
        return i_2.a(new Object[]{obj});
    }
}
