/*
 * Callback interface passing the source view plus the column and row of an updated cell.
 */
package atws.shared.ui.component;

public interface CellUpdateListener {
    public void onCellUpdate(WheelScrollView source, int column, int row);
}
