/*
 * Supplies field ids as an Integer array, as columns do for market data.
 */
package atws.shared.ui.table;

public interface FieldIdsProvider {
    Integer[] getFieldIds();
}
