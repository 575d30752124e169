/*
 * Callbacks that a table host provides to its model and adapter: header and column refreshes, row
 * selection and scrolling, sorting, data resets, item updates and deferred runs. The default
 * methods map common names such as getActivity, getContext and getTable onto the numbered abstract
 * methods.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;

import app.model.ColumnItem;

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

    /**
     * Lets callers use getActivity while implementers provide getActivity7.
     */
    default Activity getActivity() {
        return getActivity7();
    }

    default Context getContext() {
        return getActivity7();
    }

    default BaseTableModel getTable() {
        return getTableModel();
    }

    /**
     * Whether the model has a row at that position.
     */
    default boolean canScrollTo(int position) {
        // A null model gives false. For a model with 3 rows, positions 0 to 2 give true, and both
        // -1 and 3 give false.
        BaseTableModel model = getTableModel();
        return model != null && position >= 0 && position < model.getRows().size();
    }

    default void scrollToPosition(int position) {
        // Plain alias for scrollToRow, with no bounds check; canScrollTo can be called first.
        scrollToRow(position);
    }

    /**
     * Expands the row at that position: the table's row check (isRowVisible) expands a row that
     * can be expanded.
     */
    default void expandRow(int position) {
        isRowVisible(position);
    }
}
