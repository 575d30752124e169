/*
 * Decides for each item of type T whether it is accepted.
 */
package atws.shared.ui.table;

public interface RowFilter<T> {
    boolean accept(T o);
}
