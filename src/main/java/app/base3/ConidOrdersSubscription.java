/*
 * Orders list for a single contract id. When the base subscription asks for orders for an account,
 * it requests from the storage only the orders of that id, using the list's current filters.
 */
package app.base3;

import account.Account;

import java.util.List;

import app.model.ListModel;

import orders.JaltaVioStorage;

public class ConidOrdersSubscription extends JaltaVioSubscription {

    public final Long conid;

    /**
     * Uses the base defaults: the fixed order key, enabled, and no flag type, flag or count.
     */
    public ConidOrdersSubscription(ListModel model, OrdersLogicHost host, Long conid, List selectedRows, List rows, int viewType, String key) {
        super(model, host, selectedRows, rows, viewType, key);
        this.conid = conid;
    }

    @Override
    public void subscribe(Account account) {
        JaltaVioStorage jaltaVioStorage = getWebSubscription();
        jaltaVioStorage.requestOrdersById(account, conid, getStatusFilter(), getFilterText(), getSelectedRows(), getRows(), getOrdersListener(), getOrderKey(), getFlagType(), getFlag(), getCount());
    }

}
