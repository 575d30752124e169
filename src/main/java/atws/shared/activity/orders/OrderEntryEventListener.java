/*
 * Callbacks an order entry screen fires as it starts and as it loads and selects records. It also
 * fires them when orders, prices or text change, and when fields are touched, toggled or touched
 * again; it extends OrderTemplate.
 */
package atws.shared.activity.orders;

import app.contracts.SecurityType;

import control.OrderEntryTelemetryManager;
import control.Record;

import orders.OrderItem;

public interface OrderEntryEventListener extends OrderTemplate {

    void onStart();

    void onRecord(Record record);

    void onOrderChanged(OrderItem order, Record record, String info);

    void onTouched(OrderEntryTelemetryManager.TouchedBy field);

    void onPriceChanged(SecurityType type, boolean manual, boolean ignoreOld);

    void onTextChanged(String p);

    void onSelected(Record record);

    void onToggled(boolean on);

    void onRecordLoaded(Record record);

    void onTouchedAgain(OrderEntryTelemetryManager.TouchedBy field);

}
