package jaltavio;

import app.base3.AbstractOrdersLogic;
import app.base3.OrdersLogicHost;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;

import amc.table.ListState;

/**
 * Table model that ties its subscription to visibility: it subscribes on show and unsubscribes on
 * hide.
 */
public abstract class SubscriptionRow extends BaseTableModel implements OrdersLogicHost {

    public AbstractOrdersLogic subscription;

    public SubscriptionRow() { this(null); }

    public SubscriptionRow(BoundTableView view) {
        super(view);
    }

    @Override
    public void onShow() {
        // The subscription must be set before the first show; null throws NullPointerException.
        subscription.subscribe();
    }

    @Override
    public void onHide() {
        // The parent's hide handling runs before the unsubscribe.
        super.onHide();
        subscription.unsubscribe();
    }

    /**
     * The table shows the error text in place of its rows.
     */
    @Override
    public void showError(String errorMsg) {
        setListState(ListState.ERROR, errorMsg);
    }

    public AbstractOrdersLogic getSubscription() {
        return subscription;
    }

    /** The orders logic of the row, under the name the order lists read it. */
    public AbstractOrdersLogic getOrdersModel() {
        return getSubscription();
    }

    /** The orders are there: the logic exists and is not loading. */
    public boolean isReady() {
        return subscription != null && !subscription.isLoading();
    }

    public void setSubscription(AbstractOrdersLogic subscription) {
        this.subscription = subscription;
    }
}
