package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.quoteinfo.ui.CompactOrderRowTable;

import app.logging.StringUtils;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orders.OrderStatus;

import jaltavio.JaltaVioFragmentBase;
import jaltavio.LiveOrderRow;
import jaltavio.OrdersTableRow;

import orders.OrderData;
import orders.OrderRecord;

/**
 * Base of the screens that work on the orders of one contract: the order ticket (BaseOrderEditFragment)
 * and the live orders list of a contract details section. It owns the list of the contract's live
 * orders when the layout has one (getListViewId), and the hooks the order screens share (loading,
 * retry, destroy).
 */
public abstract class ContractOrdersFragment<T extends BaseSubscription> extends BaseFragment<T> implements OrderRefreshListener {

    public ListView ordersList;
    public CompactOrderRowTable ordersTable;
    public OrdersTableRow ordersModel;

    /**
     * The layout of the screen's content, or of the part it inflates into its stub.
     */
    public abstract int getLayoutResId();

    /**
     * The id of the list view showing the live orders; a screen without such a list keeps View.NO_ID.
     */
    public int getListViewId() {
        return View.NO_ID;
    }

    /**
     * True for a finished order (filled, cancelled or about to be cancelled). No order is not done.
     */
    public static boolean isOrderDone(OrderData order) {
        return order != null && OrderStatus.doneOrCancelled(StringUtils.notNull(order.getPreviewSymbol()));
    }

    /**
     * The order screens take the view without the JSONException that SharedBaseFragment's hook
     * declares.
     */
    @Override
    public void onViewReady(View view, android.os.Bundle savedInstanceState) {
        try {
            super.onViewReady(view, savedInstanceState);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sections name themselves under this hook; the default is the class name.
     */
    public String initSubscriptionName() {
        return getClass().getSimpleName();
    }

    @Override
    public String loggerName() {
        return initSubscriptionName();
    }

    /**
     * The screen's subscription, typed as the screen's own.
     */
    public T getBaseSubscription() {
        return getSubscription();
    }

    /**
     * The host activity's state mask; null when the host is not a BaseActivity.
     */
    public ActivityStateMask getActivityStateMask() {
        return createAccountLogic();
    }

    /**
     * The view group that holds the screen's content, where the order screens inflate their stubs.
     */
    public ViewGroup getContentContainer() {
        return getRootView();
    }

    /**
     * The screen's data is being loaded (true) or arrived (false): the child screens are told.
     */
    public void onLoadingChanged(boolean loading) {
        setLoading(loading);
    }

    /**
     * Asks the server for the screen's data again, after a failed request.
     */
    public void retry() {
        BaseSubscription subscription = getSubscription();
        if (!BaseSubscription.isInvalid(subscription)) {
            subscription.resubscribe(true);
        }
    }

    /**
     * The fragment is destroyed while its activity is alive: the orders list lets go of its table.
     */
    public void onDestroyGuarded() {
        releaseList();
    }

    @Override
    public void onDestroy() {
        if (isActivityAlive()) {
            onDestroyGuarded();
        }
        super.onDestroy();
    }

    // ---- the live orders list

    /**
     * Finds the orders list in the shown layout. Without one (or without a list id) nothing is shown.
     */
    public void initList() {
        int listId = getListViewId();
        View view = listId != View.NO_ID ? findViewById(listId) : null;
        ordersList = view instanceof ListView ? (ListView) view : null;
    }

    /**
     * Shows the orders of the model in the list: a new table is built for it and set as the list's
     * adapter. A tap on an order row goes to onLiveOrderClick.
     */
    public void bindOrders(OrdersTableRow model) {
        ordersModel = model;
        if (model == null) {
            ordersTable = null;
            return;
        }
        ordersTable = createOrdersTable(model);
        if (ordersList != null && ordersTable != null) {
            ordersList.setAdapter(ordersTable);
            ordersTable.setListView(ordersList);
            ordersList.setOnItemClickListener((parent, view, position, id) -> {
                Object row = ordersTable.getItem(position);
                if (row instanceof LiveOrderRow) {
                    onLiveOrderClick((LiveOrderRow) row);
                }
            });
        }
    }

    /**
     * The table of the orders list; the sections name it createTable or createOrdersTable.
     */
    public CompactOrderRowTable createOrdersTable(JaltaVioFragmentBase model) {
        return createTable(model);
    }

    public CompactOrderRowTable createTable(JaltaVioFragmentBase model) {
        return new CompactOrderRowTable(getActivity(), model, this);
    }

    /**
     * Redraws the orders list from the model's current rows. It is what the table's count update
     * calls (refreshOrder), so it redraws without announcing the count again.
     */
    public void updateList() {
        if (ordersTable != null) {
            ordersTable.refreshFilteredRows();
            ordersTable.notifyDataSetChanged();
        }
    }

    /**
     * The list forgets its table and the table its list, so neither keeps the other alive.
     */
    public void releaseList() {
        if (ordersList != null) {
            ordersList.setOnItemClickListener(null);
            ordersList.setAdapter(null);
        }
        if (ordersTable != null) {
            ordersTable.setListView(null);
        }
        ordersList = null;
        ordersTable = null;
    }

    /**
     * The orders section is shown while the table has rows to show.
     */
    public boolean shouldShowOrders() {
        return ordersTable != null && ordersTable.getCount() > 0;
    }

    /**
     * The table counted its rows again: the list is redrawn.
     */
    @Override
    public void refreshOrder() {
        updateList();
    }

    /**
     * True for the sections whose list has a header that follows the orders.
     */
    public boolean isHeaderSupported() {
        return false;
    }

    /**
     * The screen was bound to its subscription: the table binds to the orders model (it shows the
     * model's rows only while it is the model's listener), and the list header is laid out again.
     */
    public void updateHeader() {
        if (ordersTable != null) {
            ordersTable.onDataReset();
            if (isHeaderSupported()) {
                ordersTable.onRefreshHeader();
            }
        }
    }

    /**
     * The screen was unbound: the rows kept for the header are dropped, the next bind builds them
     * anew.
     */
    public void clearHeader() {
        if (ordersTable != null) {
            ordersTable.clearRows();
        }
    }

    /**
     * An order row was chosen in the list: its order opens.
     */
    public void onLiveOrderClick(LiveOrderRow row) {
        OrderRecord order = row.getOrder();
        if (order != null) {
            openOrderEditActivity(order, null);
        }
    }

    /**
     * An order row handed over from another part of the screen (the bottom sheet) is handled like
     * a tap on it.
     */
    public void onOrderRow(LiveOrderRow row) {
        if (row != null) {
            onLiveOrderClick(row);
        }
    }

    /**
     * Opens the order ticket on the given order.
     */
    public void openOrderEditActivity(OrderRecord order, Double scrollPercent) {
        Activity activity = getActivity();
        if (activity == null) {
            getLog().err(".openOrderEditActivity: no activity for order " + order);
            return;
        }
        startActivity(BaseOrderEditFragment.createIntentFromOrder(activity, order, Boolean.TRUE, scrollPercent));
    }
}
