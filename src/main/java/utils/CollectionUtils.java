package utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Small list helpers. Null lists are treated as empty.
 */
public abstract class CollectionUtils {

    /**
     * The elements that the filter accepts, in order; a new list.
     */
    public static <T> List<T> filter(List<T> list, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (filter.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Index of the first element the filter accepts, -1 when none.
     */
    public static <T> int findIndex(List<T> list, Predicate<? super T> filter) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (filter.test(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int findIndex(List list, Filter2 filter) {
        return indexOf(list, filter);
    }

    /**
     * Index of the first element equal to value (nulls match nulls), -1 when none.
     */
    public static int findIndex(Object[] array, Object value) {
        return indexOf(array, value);
    }

    public static int indexOf(Object[] array, Object value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (Objects.equals(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(List list, Filter2 filter) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (filter.accept(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same size and, position by position, elements the comparator finds equal.
     */
    public static <T> boolean isSameContent(List<T> first, List<T> second, Comparator<? super T> comparator) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (comparator.compare(first.get(i), second.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same size and, position by position, elements the equality accepts.
     */
    public static <T> boolean sameElements(List<T> first, List<T> second, BiPredicate<? super T, ? super T> equality) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!equality.test(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static <T> void iterate(Iterable<T> items, Consumer<? super T> action) {
        if (items != null) {
            for (T item : items) {
                action.accept(item);
            }
        }
    }

    /**
     * Moves the element at from to position to, shifting the ones between.
     */
    public static <T> void moveElement(List<T> list, int from, int to) {
        if (from == to) {
            return;
        }
        if (from < to) {
            Collections.rotate(list.subList(from, to + 1), -1);
        } else {
            Collections.rotate(list.subList(to, from + 1), 1);
        }
    }

    public static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                list.add(value);
            }
        }
        return list;
    }
}
