package atws.shared.web;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class PairList {
    /**
     * Packs both objects, in order, into an array for i_2.a.
     */
    public static List of(Object obj, Object obj2) {
        return i_2.a(new Object[]{obj, obj2});
    }
}
