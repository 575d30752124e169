package app.alert;

import app.fix.FixResponse;
import orders.ItemCollector;

public class AlertOrderResponse extends ItemCollector {

    public AlertOrderResponse(FixResponse msg) {
        super(msg);
    }

    @Override
    public void addItems(FixResponse msg) {
        // Only the entries that MobileAlertField.filterFields returns become items.
        getItems().addAll(MobileAlertField.filterFields(msg));
    }
}
