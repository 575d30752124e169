/*
 * Receives row taps and data changes, and applies column settings, with visibility passed as a
 * nullable Boolean.
 */
package atws.shared.ui.table;

import app.model.ColumnItem;

public interface TableEventListener {

    boolean handleRowTap(ColumnItem tableRow);

    void onDataChanged();

    boolean applyColumnSettings(TableColumn col, Boolean visible, boolean shouldRefresh, boolean inManage);

}
