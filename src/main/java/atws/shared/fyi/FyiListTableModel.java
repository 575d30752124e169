package atws.shared.fyi;

import amc.table.ListState;

import app.model.ItemList;

import atws.shared.app.BaseClient;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;

import feature.fyi.lib.model.FYINotification;

import fyi.TradePageCounterAdapter;

import localization.Strings;

/**
 * The rows of the FYI list, filled from the session's FYI counter while shown, and the row the
 * user last opened (its notification id and state), kept across list views.
 */
public class FyiListTableModel extends BaseTableModel {

    public enum EmptyStatus {
        NO_NOTIFICATIONS, LOADING
    }

    public String selectedKey;
    public FyiTableRow.FyiRowState rowState = FyiTableRow.FyiRowState.CLOSED;
    public EmptyStatus emptyStatus = EmptyStatus.NO_NOTIFICATIONS;
    public String statusText;

    /**
     * Rebuilds the rows whenever the counter's notifications change.
     */
    public final Runnable notificationsListener = new Runnable() {
        @Override
        public void run() {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    updateRows();
                }
            });
        }
    };

    public FyiListTableModel() {
        super(null);
    }

    public FyiListTableModel(BoundTableView table) {
        super(table);
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    public FyiTableRow.FyiRowState getRowState() {
        return rowState;
    }

    public void setRowState(FyiTableRow.FyiRowState rowState) {
        this.rowState = rowState;
    }

    /**
     * What the list says while it has no rows: loading or no notifications.
     */
    public void setEmptyStatus(EmptyStatus emptyStatus) {
        this.emptyStatus = emptyStatus;
        if (getItems().isEmpty()) {
            setState(emptyStatus == EmptyStatus.LOADING ? ListState.LOADING : ListState.EMPTY, null);
        }
    }

    /**
     * A status line under the rows (for example while more are loading).
     */
    public void setStatusText(int stringId) {
        statusText = Strings.get(stringId);
        fireTableChanged();
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public void onShow() {
        TradePageCounterAdapter counter = BaseClient.getInstance().getFyiCounterInstance();
        if (counter != null) {
            counter.addNotificationListener(notificationsListener);
        }
    }

    @Override
    public void onHide() {
        TradePageCounterAdapter counter = BaseClient.getInstance().getFyiCounterInstance();
        if (counter != null) {
            counter.removeNotificationListener(notificationsListener);
        }
    }

    /**
     * One row for each notification, the selected one opened, and a load-more row when the server
     * has older ones.
     */
    public void updateRows() {
        TradePageCounterAdapter counter = BaseClient.getInstance().getFyiCounterInstance();
        if (counter == null) {
            return;
        }
        ItemList rows = new ItemList();
        for (FYINotification notification : counter.notifications) {
            FyiTableRow row = new FyiTableRow(notification);
            if (notification.getId().equals(selectedKey)) {
                row.setRowState(rowState);
            }
            rows.add(row);
        }
        if (counter.canLoadMore()) {
            rows.add(FyiTableRow.loadMoreRow());
        }
        statusText = null;
        setState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
        setRows(rows);
    }
}
