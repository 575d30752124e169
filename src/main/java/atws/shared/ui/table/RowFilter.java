package atws.shared.ui.table;

/**
 * Returns true when the given object passes this filter.
 */
public interface RowFilter {
    boolean accept(Object o);
}
