/*
 * listOf wraps its single argument in an array and returns i_2.a's List.
 */
package app.listutil;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ItemLists {
    public static List listOf(Object first) {
        return i_2.a(new Object[]{first});
    }
}
