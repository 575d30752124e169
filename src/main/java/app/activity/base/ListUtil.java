/*
 * Passes one object, wrapped in an array, to a List-returning helper.
 */
package app.activity.base;

import androidx.camera.core.i_2;

import java.util.List;

abstract public class ListUtil {

    static public List singletonList(Object obj) {
        return i_2.a(new Object[]{obj});
    }
}
