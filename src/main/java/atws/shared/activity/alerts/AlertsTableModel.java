/*
 * Adapts order subscription data for display: the constructor installs an AlertsLogic built with
 * this object as both arguments, buildRow wraps each incoming order record in a LiveOrderRow, and
 * messages appear as long toasts on the platform context.
 */
package atws.shared.activity.alerts;

import android.widget.Toast;

import app.base3.AlertsLogic;
import app.base3.BaseOrderRow;
import app.base3.LiveOrderRow;

import app.model.ColumnItem;

import app.nav.AppFacade;

import orders.OrderRecord;

import jaltavio.SubscriptionRow;

import utils.OrderEntry;

public class AlertsTableModel extends SubscriptionRow {

    public AlertsTableModel() {
        setSubscription(new AlertsLogic(this, this));
    }

    @Override
    public String getTag() {
        return "AlertsTableModel";
    }

    @Override
    public BaseOrderRow buildRow(OrderEntry msg, ColumnItem request) {
        // Both casts assume the caller passes an OrderRecord and a BaseOrderRow; any other type
        // throws ClassCastException.
        OrderRecord rec = (OrderRecord) msg;
        return new LiveOrderRow(rec, (BaseOrderRow) request);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(AppFacade.getPlatformAccess().getContext(),
                msg,
                Toast.LENGTH_LONG
        ).show();
    }
}
