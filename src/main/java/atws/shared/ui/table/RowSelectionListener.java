/*
 * Notified with the new index when a row selection index changes.
 */
package atws.shared.ui.table;

public interface RowSelectionListener {
    void onIndexChanged(int index);
}
