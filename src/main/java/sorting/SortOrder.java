package sorting;

/**
 * Extra data attached to an expanded table row (such as its chart): it knows which row item it
 * belongs to and frees what it holds when the row collapses.
 */
public interface SortOrder {

    String getId();

    /**
     * Whether the data belongs to the given row item.
     */
    boolean isSame(Object item);

    void release();

    String toDebugString();
}
