/*
 * Collects the fields that MobileAlertField.filterFields picks from an alert response message into
 * the ItemCollector's item list.
 */
package app.alert;

import app.fix.AlertMessage;
import orders.ItemCollector;

public class AlertOrderResponse extends ItemCollector {

    public AlertOrderResponse(AlertMessage msg) {
        super(msg);
    }

    @Override
    public void addItems(AlertMessage msg) {
        getItems().addAll(MobileAlertField.filterFields(msg));
    }
}
