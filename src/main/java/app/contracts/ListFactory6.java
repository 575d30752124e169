/*
 * Passes the six arguments, in argument order, as one Object array to i_2.a and returns its List.
 */
package app.contracts;

import java.util.List;

public abstract class ListFactory6 {
    public static List listOf(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return androidx.camera.core.i_2.a(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
