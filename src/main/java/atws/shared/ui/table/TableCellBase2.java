/*
 * An empty abstract base type.
 */
package atws.shared.ui.table;

public abstract class TableCellBase2 {
}
