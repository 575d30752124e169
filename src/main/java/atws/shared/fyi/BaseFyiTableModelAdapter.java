/*
 * Table adapter for the FYI notification list. It keeps the selected notification and its open or
 * closed state in the FyiListTableModel and restores that selection whenever the data changes.
 * Each notifyDataSetChanged or notifyDataSetInvalidated runs autoSelectRow, which re-selects the
 * row whose id matches the model's saved key. autoSelectGuard limits this to once until the guard
 * is reset. Origin requests from the list logic either update the model or select a row directly.
 * The RowViewFactory expander builds row views and syncs the model whenever a row is expanded.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.logging.StringUtils;

import app.model.ColumnItem;

import app.resources.ViewIds;

import atws.shared.activity.base.SubscriptionOwner;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.RowExpander;

import java.util.List;

import utils.CommonUtils2;

public abstract class BaseFyiTableModelAdapter extends BoundTableView {

    /**
     * Zero lets autoSelectRow run. autoSelectRow sets it to the row count, so later data changes
     * skip auto-selection until resetAutoSelectGuard is called.
     */
    public int autoSelectGuard = 0;
    public final BaseFyiListLogic logic;
    public volatile boolean inhibitAutoSelect;
    public Runnable dataReadyCallback;
    /**
     * A one-time request that applyPending uses up.
     */
    public boolean expandLatestUnread;

    @Override
    public void bindRowView(View container, ColumnItem r) {
        onRowBound((FyiTableRow) r, container);
    }

    @Override
    public BaseTableModel createModel(BoundTableView view) {
        return new FyiListTableModel(this);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public RowExpander createExpandLogic() {
        return new RowViewFactory();
    }

    @SuppressWarnings("Duplicates")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Each call binds the toggle's listener to this position again, so a recycled convertView
        // never keeps a stale index.
        View dismissButtonView = v.findViewById(ViewIds.fyiRowToggle);
        dismissButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRow(position);
            }
        });
        return v;
    }

    public BaseFyiTableModelAdapter(Activity context, BaseFyiListLogic logic, int rowId, BaseFyiRowHolder baseFyiRowHolder, BaseTableModel model) {
        super(context, model, rowId, baseFyiRowHolder);
        this.logic = logic;
    }

    /**
     * Expander hooks: they build row and label renderers bound to the logic's model holder and
     * keep the table model in step with the row being expanded.
     */
    public class RowViewFactory extends RowExpander {

        @Override
        public SubscriptionOwner getOwner() {
            // Returns a new owner on each call. Through NoOpFyiCallbacks, its subscribe leads to
            // onPair, which subscribes the logic's selected row.
            return new NoOpFyiCallbacks() {
                @Override
                public void onPair(String subKey, String reqId) {
                    logic.subscribeToExpandedRow();
                }
            };
        }

        public ColumnRenderer createRowHolder(View view, FyiTableRow row) {
            return ((BaseFyiRowHolder) getLayout()).createViewHolder(view, logic.getModel());
        }

        @Override
        public ColumnRenderer createLabelView(View v, int i) {
            return new BaseFyiRowHolder.BaseFyiRowViewHolder(v, logic.getModel());
        }

        @Override
        public ColumnRenderer createFooterView(View v, ColumnItem row) {
            return createRowHolder(v, (FyiTableRow) row);
        }

        /**
         * When the base check refuses expansion, the first row is toggled instead. Either way, the
         * model takes the key and state of the row at the requested index.
         */
        @Override
        public boolean canExpand(int row, List visibleRows) {
            boolean expandPossible = super.canExpand(row, visibleRows);
            if (!expandPossible) {
                selectFirstRow(visibleRows);
            }
            syncModelFromRow((FyiTableRow) visibleRows.get(row));
            return expandPossible;
        }

        @Override
        public void onDataChanged() {
            onFooterUpdate();
        }
    }

    public void resetAutoSelectGuard() {
        autoSelectGuard = 0;
    }

    public void setInhibitAutoSelect(boolean autoSelect) {
        inhibitAutoSelect = autoSelect;
    }

    public boolean isInhibitAutoSelect() {
        return inhibitAutoSelect;
    }

    public enum Origin {
        ON_RESUME_NOTIFICATION, ROW_CLICK, USER_REQUESTED_DISCLAIMER
    }

    /**
     * ON_RESUME_NOTIFICATION only stores the id with the OPENED state in the model, for
     * autoSelectRow to apply later. ROW_CLICK selects the matching row now.
     * USER_REQUESTED_DISCLAIMER only refreshes the footer.
     */
    public void onOriginRequested(Origin origin, final String notificationId) {
        switch (origin) {
            case ON_RESUME_NOTIFICATION:
                CommonUtils2.logDebug("FyiListLogic: requested to expand FYI with ID=" + notificationId);
                FyiListTableModel model = (FyiListTableModel) getTableModel();
                model.setSelectedKey(notificationId);
                model.setRowState(FyiTableRow.FyiRowState.OPENED);
                onFooterUpdate();
                break;
            case ROW_CLICK:
                selectRow(findRowIndex(notificationId));
                break;
            case USER_REQUESTED_DISCLAIMER:
                onFooterUpdate();
                break;
        }
    }

    /**
     * On the next applyPending, the newest unread notification is opened.
     */
    public void setExpandLatestUnread(boolean expandLatestUnread) {
        this.expandLatestUnread = expandLatestUnread;
    }

    /**
     * Opens the newest unread notification when that was asked for; the request is used once.
     */
    public void applyPending() {
        if (!expandLatestUnread) {
            return;
        }
        // Cleared before the search, so the request is used up even when no unread row exists.
        expandLatestUnread = false;
        for (FyiTableRow row : (List<FyiTableRow>) getRows()) {
            if (!row.isLoadMoreRow() && !row.getData().getNotification().isRead()) {
                onOriginRequested(Origin.ON_RESUME_NOTIFICATION, row.getNotificationId());
                // Resetting the guard lets autoSelectRow apply the new key at once, even if it
                // already ran for this data.
                resetAutoSelectGuard();
                autoSelectRow();
                return;
            }
        }
    }

    public void setDataReadyCallback(Runnable dataReadyCallback) {
        this.dataReadyCallback = dataReadyCallback;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        autoSelectRow();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        autoSelectRow();
    }

    /**
     * Linear search by data id that returns -1 when no row matches.
     */
    public int findRowIndex(String key) {
        List rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            FyiTableRow row = (FyiTableRow) rows.get(i);
            if (row.getData().getId().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as findRowIndex, but returns the row itself, or null when none matches.
     */
    public FyiTableRow findRowById(String key) {
        for (FyiTableRow row : (List<FyiTableRow>) getRows()) {
            if (row.getData().getId().equals(key)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Restores the model's saved selection by finding the row whose notification id equals the
     * saved key and selecting it. When that row's state differs from the saved one, it falls back
     * to the first row. The data-ready callback runs only when a saved row was found, letting the
     * list scroll to it. Example: with 12 rows and the key at index 4, row 4 is selected and the
     * guard becomes 12.
     */
    public final void autoSelectRow() {
        if (autoSelectGuard > 0) {
            return;
        }
        List rows = getRows();
        int rowCount = rows.size();
        if (rowCount > 0) {
            FyiListTableModel model = (FyiListTableModel) getTableModel();
            String key = model.getSelectedKey();
            FyiTableRow.FyiRowState state = model.getRowState();
            int pref = -1;
            if (StringUtils.isNotEmpty(key)) {
                // Attempt to find previous row selection
                for (int i = 0; i < rowCount; i++) {
                    if (StringUtils.areEqual(((FyiTableRow) rows.get(i)).getNotificationId(), key)) {
                        pref = i;
                        break;
                    }
                }
            }
            // Set before selecting, so any data-change notification raised during selection
            // returns early instead of running this again.
            autoSelectGuard = rowCount;
            if (pref > -1) {
                selectRow(pref);
                // The selected row's state differs from the one saved in the model: select the first row instead
                if (((FyiTableRow) getExpandedRow()).getRowState() != state) {
                    selectFirstRow(rows);
                }
                if (dataReadyCallback != null) {
                    dataReadyCallback.run();
                }
            }
        }
    }

    /**
     * Saves the row's notification id and state as the model's selection, which autoSelectRow
     * restores later.
     */
    public void syncModelFromRow(FyiTableRow row) {
        FyiListTableModel model = (FyiListTableModel) getTableModel();
        model.setSelectedKey(row.getNotificationId());
        model.setRowState(row.getRowState());
    }

    /**
     * Hook called for each bound row; it does nothing by default.
     */
    public void onRowBound(FyiTableRow row, View view) {
    }

    /**
     * Toggles the first row that findFirstRow returns, records it in the model and refreshes the
     * footer; does nothing when there is no such row.
     */
    public void selectFirstRow(List rows) {
        FyiTableRow row = (FyiTableRow) findFirstRow(rows);
        if (row != null) {
            row.toggleRowState();
            syncModelFromRow(row);
            onFooterUpdate();
        }
    }

    public static BaseFyiListLogic getLogic(BaseFyiTableModelAdapter adapter) {
        return adapter.logic;
    }

    /**
     * SubscriptionOwner that maps subscription calls onto simple hooks: subscribe to onPair,
     * unsubscribeInternal to onToggled and refreshRow to onExpanded, each empty by default. Its
     * key is the name of the OPENED state. Arguments are cast to String, so callers must pass
     * strings.
     */
    public static class NoOpFyiCallbacks implements SubscriptionOwner {
        @Override
        public void refreshRow(Object rowIdentifier) {
            onExpanded((String) rowIdentifier);
        }

        public void onExpanded(String key) {
        }

        @Override
        public String key() {
            return FyiTableRow.FyiRowState.OPENED.name();
        }

        @Override
        public String extractRowData(ColumnItem r) {
            return null;
        }

        @Override
        public String createKey(String rowIdentifier) {
            return null;
        }

        @Override
        public void unsubscribeInternal(Object key, boolean thisTime) {
            onToggled((String) key, thisTime);
        }

        public void onPair(String subKey, String reqId) {
        }

        public void onToggled(String key, boolean expanded) {
        }

        @Override
        public void subscribe(Object key, Object requestId) {
            onPair((String) key, (String) requestId);
        }
    }
}
