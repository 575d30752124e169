package atws.shared.ui.table;

import android.app.Activity;

import app.model.ColumnItem;

/**
 * Callbacks a table model uses to drive its view: refresh, selection, scrolling and deferred work.
 */
public interface TableCallbacks {

    void onRefreshHeader();

    void onColumnsChanged();

    void setSelectedRow(int i);

    void setColumnOrder(int[] ids);

    void onDataReset();

    Activity getActivity7();

    boolean isRowVisible(int index);

    BaseTableModel getTableModel();

    void setSortField(String initialSort, int nextOrder);

    void onScrollEnd();

    void onSelectionCleared();

    void openRowDetails(ColumnItem row);

    void scrollToRow(int i);

    boolean isColumnVisible(int order);

    void notifyDataSetChanged();

    void onItemUpdated(ExpanderChartCell cell);

    boolean runWhenReady(boolean strict, int times, Runnable later);

    void onFooterUpdate();
}
