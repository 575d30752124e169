/*
 * An item that exposes an integer sort key, which ColumnDrawHelper uses for decimal padding.
 */
package atws.shared.ui.table;

public interface IndexedItem {
    int getSortKey();
}
