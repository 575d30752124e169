/*
 * Passes its one argument as a one-element array to i_2.a and returns that List.
 */
package atws.activity.contractdetails4.config;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListOneI {
    public static List toList(Object o) {
        return i_2.a(new Object[]{o});
    }
}
