package app.rows;

/**
 * A row host that also drives totals, control state and touch enabling.
 */
public interface RowPresenter extends RowFactory {


    /**
     * Updates total counts and message.
     */
    void selectRow(String iMessage, int iTotalSize);

    /**
     * Update control controls appearance with value changed, replenish etc
     */
    void onSorted();


    /**
     * Enable or disable touch on buttons.
     */
    void onForceViewportMove(boolean iEnable);

    void refresh();

    /**
     * Clears the selected row.
     */
    void clearSelection();

    /**
     * The table model that holds the rows.
     */
    atws.shared.ui.table.BaseTableModel getTable();


}
