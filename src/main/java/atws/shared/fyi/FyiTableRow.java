package atws.shared.fyi;

import app.model.ColumnItem;

import feature.fyi.lib.model.FYINotification;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One row of the FYI list: a notification, opened or closed, or the trailing row that loads more.
 */
public class FyiTableRow extends ColumnItem {

    public enum FyiRowState {
        CLOSED, OPENED;

        public boolean isOpened() {
            return this == OPENED;
        }
    }

    /**
     * The notification a row shows.
     */
    public static class Data {
        public final FYINotification notification;

        public Data(FYINotification notification) {
            this.notification = notification;
        }

        public String getId() {
            return notification.getId();
        }

        public FYINotification getNotification() {
            return notification;
        }

        public boolean isHtml() {
            return notification.isHtml();
        }

        @Override
        public String toString() {
            return String.valueOf(notification);
        }
    }

    public final Data data;
    public FyiRowState rowState = FyiRowState.CLOSED;

    public FyiTableRow(FYINotification notification) {
        data = notification != null ? new Data(notification) : null;
        // The load-more row is an auxiliary row that is never expanded.
        selectable = data == null;
    }

    /**
     * The row after the last notification that asks for older ones.
     */
    public static FyiTableRow loadMoreRow() {
        return new FyiTableRow(null);
    }

    /**
     * Notification rows are drawn by the list's row holder; the load-more row is not.
     */
    @Override
    public boolean isEnabled() {
        return data != null;
    }

    public boolean isLoadMoreRow() {
        return data == null;
    }

    public Data getData() {
        return data;
    }

    public String getNotificationId() {
        return data != null ? data.getId() : null;
    }

    @Override
    public String getTitleKey() {
        return getNotificationId();
    }

    /**
     * The table's expanded row is the opened notification.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        rowState = expanded ? FyiRowState.OPENED : FyiRowState.CLOSED;
    }

    public FyiRowState getRowState() {
        return rowState;
    }

    public void setRowState(FyiRowState rowState) {
        this.rowState = rowState;
    }

    /**
     * Opens a closed row and closes an opened one.
     */
    public void toggleRowState() {
        rowState = rowState.isOpened() ? FyiRowState.CLOSED : FyiRowState.OPENED;
    }

    /**
     * True when the notification was sent today.
     */
    public boolean isSameDay() {
        if (data == null) {
            return false;
        }
        Calendar sent = Calendar.getInstance();
        sent.setTimeInMillis(data.notification.getDate());
        Calendar now = Calendar.getInstance();
        return sent.get(Calendar.YEAR) == now.get(Calendar.YEAR) && sent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public String getTimeText() {
        return data != null ? DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(data.notification.getDate())) : "";
    }

    public String getDateText() {
        return data != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(data.notification.getDate())) : "";
    }
}
