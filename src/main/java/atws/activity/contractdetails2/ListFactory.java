/*
 * Builds an unmodifiable two-element list through List.of, which rejects null elements.
 */
package atws.activity.contractdetails2;

import java.util.List;

public abstract class ListFactory {

    public static <T> List<T> newList(T first, T second) {
        return List.of(first, second);
    }
}
