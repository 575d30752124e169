/*
 * Passes the three arguments, in order, as one Object array to i_2.a.
 */
package app.contracts;

import java.util.List;

public abstract class ListFactory3 {
    public static List listOf(Object first, Object second, Object third) {
        return androidx.camera.core.i_2.a(new Object[]{first, second, third});
    }
}
