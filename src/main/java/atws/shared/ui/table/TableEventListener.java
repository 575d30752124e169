package atws.shared.ui.table;

import model.TableRow;

/**
 * Callbacks from a table to its owner for taps, data changes and column settings.
 */
public interface TableEventListener {

    boolean handleRowTap(TableRow tableRow);

    void onDataChanged();

    /**
     * visible is boxed, so callers may pass null.
     */
    boolean applyColumnSettings(TableColumn col, Boolean visible, boolean shouldRefresh, boolean inManage);

}
