/*
 * Passes both arguments, in order, as a two-element array to i_2.a and returns that List.
 */
package atws.activity.contractdetails4.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListTwoB {
    public static List toList(Object v1, Object v2) {
        return i_2.a(new Object[]{v1, v2});
    }
}
