/*
 * Common abstract base type for table rows; it declares no members.
 */
package atws.shared.ui.table;

public abstract class BaseTableRow {
}
