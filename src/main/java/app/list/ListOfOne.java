package app.list;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListOfOne {
    /**
     * Returns the List that i_2.a produces for the one given element.
     */
    public static <T> List<T> listOf(T t1) {
        return i_2.a(t1);
    }
}
