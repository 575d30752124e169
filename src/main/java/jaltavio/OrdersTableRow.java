package jaltavio;

import app.base3.JaltaVioSubscription;
import app.base3.JaltaVioTableModel;
import app.contracts.ComboContract;
import app.model.ItemList;
import app.model.ListModel;

import control.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import orders.OrderFieldRegistry;

/**
 * Orders table whose list events are also passed on to registered Runnables.
 */
public abstract class OrdersTableRow extends JaltaVioFragmentBase {

    public static final List SUPPORTED_STATUSES = Arrays.asList(new Integer[] { OrderFieldRegistry.STATUS_ACTIVE,OrderFieldRegistry.STATUS_PENDING});

    public OrdersTableRow(ComboContract pos, List rows) {
        // Sorting by time is the default.
        this(pos, rows, JaltaVioSubscription.SORT_BY_TIME);
    }

    public OrdersTableRow(ComboContract pos, List rows, int sortBy) {
        // Called from the constructor, so an override of createSubscription runs before subclass
        // fields are initialized.
        setSubscription(createSubscription(pos, rows, sortBy));
    }

    public String getUnsupportedKey() {
        return "c\u001eo";
    }

    public JaltaVioTableModel createSubscription(ComboContract filter, List rows, int sortBy) {
        return new JaltaVioTableModel(this, this, filter, getSupportedOrderTypes(), rows, sortBy, getUnsupportedKey(), getEmptyMessage2(), true, null, null, null);
    }

    @Override
    public void notifyChanged(int type, int size) {
        super.notifyChanged(type, size);
        notifyListeners();
        // Only additions also broadcast an "orders" data update; every other change notifies the
        // local listeners only.
        if (type == ListModel.EVENT_ADDED){
            AppContext.getInstance().notifyDataUpdated("orders");
        }
    }

    @Override
    public void onRowsInserted(int[] positions) {
        super.onRowsInserted(positions);
        notifyListeners();
    }

    @Override
    public void onRowChanged(int position) {
        super.onRowChanged(position);
        notifyListeners();
    }

    @Override
    public void onRowsDeleted(int[] positions) {
        super.onRowsDeleted(positions);
        notifyListeners();
    }

    @Override
    public void onDataReset() {
        super.onDataReset();
        notifyListeners();
    }

    public final List listeners = new ArrayList();

    /**
     * A duplicate listener is not added again, but the listener always runs once immediately.
     */
    public void addListener(Runnable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.run();
    }

    public final void notifyListeners() {
        // Runs the listeners in registration order on the calling thread. A listener must not add
        // or remove listeners while running, because ArrayList.forEach then throws
        // ConcurrentModificationException.
        listeners.forEach((Consumer<Runnable>) Runnable::run);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * The order rows of the table, as the chart draws them.
     */
    public ItemList getOrders() {
        return getRows();
    }

    /** The row at index opened (its clarification shows): it and the rows below are drawn again. */
    public void expandFrom(int index) {
        redrawFrom(index);
    }

    /** The row at index closed (its clarification hides): it and the rows below are drawn again. */
    public void collapseFrom(int index) {
        redrawFrom(index);
    }

    private void redrawFrom(int index) {
        for (int i = index; i < getRows().size(); i++) {
            onRowChanged(i);
        }
    }

    /** The orders list model, which holds the filter settings of the table. */
    public JaltaVioTableModel getFilter() {
        return (JaltaVioTableModel) getSubscription();
    }

    public ComboContract getSubscriptionLayout() {
        // Assumes the subscription is the JaltaVioTableModel made by createSubscription; any
        // other type fails these casts.
        return ((JaltaVioTableModel) getSubscription()).getFilter();
    }

    public void setSubscriptionLayout(ComboContract filter) {
        ((JaltaVioTableModel) getSubscription()).setFilter(filter);
    }
}
