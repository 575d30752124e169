package filters;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Row filters of quote lists.
 */
public final class ActiveSessionPartial {

    private ActiveSessionPartial() {
    }

    /**
     * Matches the rows of the same quote item: an item equal to the given one (the same
     * contract); a null item matches rows without an item.
     */
    public static Predicate<Object> predicateFor(Object quotePersistentItem) {
        return item -> Objects.equals(quotePersistentItem, item);
    }
}
