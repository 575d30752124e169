package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The project's immutable-list factory under a name inside the CameraX package (CameraX itself has
 * no such class): what java.util.List.of(E...) does, for a minSdk (28) below the API level (30)
 * that brings List.of. The elements are copied in order, a null element throws
 * NullPointerException, and the list cannot be changed.
 */
public final class i_2 {

    private i_2() {
    }

    @SafeVarargs
    public static <E> List<E> a(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements.length);
        for (E element : elements) {
            list.add(Objects.requireNonNull(element));
        }
        return Collections.unmodifiableList(list);
    }
}
