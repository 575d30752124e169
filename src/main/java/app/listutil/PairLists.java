/*
 * listOf puts both arguments, in order, into an array and returns i_2.a's List.
 */
package app.listutil;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class PairLists {
    public static List listOf(Object first, Object second) {
        return i_2.a(new Object[] { first, second });
    }
}
