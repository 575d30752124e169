/*
 * A bound table of compact order rows that checks the row count whenever the header is refreshed
 * or the footer is updated. When the count differs from lastCount, a task posted to the UI thread
 * updates OCA groups across the visible rows, asks the listener to refresh orders and records the
 * new count. The table is always detailable.
 */
package app.quoteinfo.ui;

import android.app.Activity;

import app.activity.base.OrderDisplayUtils;
import app.resources.LayoutIds;

import atws.activity.orders.CompactOrderRowColumn;
import atws.shared.activity.orders.OrderRefreshListener;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.TableColumn;

import jaltavio.JaltaVioFragmentBase;

import java.util.List;

public class CompactOrderRowTable extends BoundTableView {

    public final OrderRefreshListener rowCallback;
    /**
     * Starts at -1 so the first check schedules an update for any non-negative count.
     */
    public int lastCount = -1;

    public CompactOrderRowTable(Activity context, JaltaVioFragmentBase fragment, OrderRefreshListener orderIdRefresher) {
        this(context, fragment, orderIdRefresher,
                new CompactOrderRowColumn(CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams.defaults()),
                LayoutIds.compactOrderRow);
    }

    public CompactOrderRowTable(Activity context, JaltaVioFragmentBase fragment, OrderRefreshListener orderIdRefresher, TableColumn tableColumn, int layoutId) {
        super(context, fragment, layoutId, tableColumn);
        this.rowCallback = orderIdRefresher;
    }

    @Override
    public void onRefreshHeader() {
        super.onRefreshHeader();
        scheduleCountUpdate();
    }

    @Override
    public boolean isDetailable() {
        return true;
    }

    @Override
    public BaseTableModel createModel(BoundTableView activity) {
        return null;
    }

    public final void applyCountUpdate(int count) {
        List rows = getVisibleRows();
        if (rows != null) {
            OrderDisplayUtils.updateOcaGroups(rows);
        }
        rowCallback.refreshOrder();
        // Recorded only when the posted task runs, so several checks made before then can each
        // post a task for the same count.
        lastCount = count;
    }

    public final void scheduleCountUpdate() {
        int count = getCount();
        if (count != lastCount) {
            // count is captured now, and the task applies that value even if the table has changed
            // by the time it runs.
            getActivity7().runOnUiThread(() -> applyCountUpdate(count));
        }
    }

    @Override
    public void onFooterUpdate() {
        super.onFooterUpdate();
        scheduleCountUpdate();
    }
}
