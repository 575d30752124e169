package atws.shared.activity.orders;

import account.Account;

import app.logging.StringUtils;

import control.OrderEntryTelemetryManager;
import control.Record;
import control.RecordListener;

/**
 * The order ticket's part of the order entry telemetry: while the ticket screen is in submitting
 * mode, the exchange of each record update and the screen's account go into the current telemetry
 * ticket. Once the session
 * switches to its snapshot the ticket is marked done and record updates no longer change it.
 */
public class OrderTelemetry {

    public final OrderActivityHolder screen;
    public boolean submitting;
    public boolean snapshot;

    public final RecordListener listener = new RecordListener() {
        @Override
        public void onRecordChanged(Record record) {
            onRecordUpdate(record);
        }
    };

    public OrderTelemetry(OrderActivityHolder screen) {
        this.screen = screen;
    }

    public RecordListener getListener() {
        return listener;
    }

    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
    }

    public void switchToSnapshot() {
        if (!snapshot) {
            snapshot = true;
            OrderEntryTelemetryManager.INSTANCE.endTicket();
        }
    }

    public final void onRecordUpdate(Record record) {
        if (record == null || snapshot || !submitting) {
            return;
        }
        String exchange = record.getExchange();
        if (StringUtils.isNotEmpty(exchange)) {
            OrderEntryTelemetryManager.INSTANCE.setExchange(exchange);
        }
        Account account = screen.getAccount();
        if (account != null) {
            OrderEntryTelemetryManager.INSTANCE.setAccountId(account.getAccountId());
        }
    }
}
