/*
 * Orders list for transaction history that uses an impact-style adapter with a single contract row
 * layout, plus an empty-state text. onViewReady takes the empty view, lets the parent build the
 * table, and then registers two things: a model listener that runs updateEmptyState, and a
 * broadcast observer bound to the view lifecycle that scrolls the list on the scroll-up action. A
 * status filter change made by the user triggers a fresh subscribe on the orders model.
 */
package atws.impact.transactionhistory;

import impacthistory.BroadcastFilters;
import impacthistory.ImpactOrdersAdapter;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.jaltavio.OrdersFragment;
import atws.app.R;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;

import app.base3.AbstractOrdersLogic;
import app.base3.JaltaVioTableModel;

import app.model.ColumnItem;

import jaltavio.JaltaVioAdapter;
import jaltavio.OrdersTableRow;

import orders.view.ContractColumn;
import orders.view.JaltaVioSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import orders.OrdersStatusFilter;

import utils.TwsLocalBroadcastObserver;
import utils.TwsLocalBroadcastReceiver;

public class ImpactOrdersFragment extends OrdersFragment {

    public TextView emptyStateView;

    @Override
    public boolean isOcaCheckEnabled() {
        return false;
    }

    @Override
    public JaltaVioAdapter createAdapter(OrdersTableRow ordersRow) {
        // The cast assumes the row's orders model is a JaltaVioTableModel. The specific status
        // filter is set on it before the adapter is built.
        JaltaVioTableModel jaltaVioTableModel = (JaltaVioTableModel) ordersRow.getOrdersModel();
        jaltaVioTableModel.setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        List rows = new ArrayList<>();
        rows.add(new ContractDetails3OrdersFragment.OrdersRowAdapter(ordersRow));

        return new ImpactOrdersAdapter(
                this, ordersRow, new RowLayout(null, LayoutType.IMPACT, new ContractColumn(), Collections.EMPTY_LIST, rows));
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {

        emptyStateView = view.requireViewById(R.id.empty_state_textview);

        super.onViewReady(view, savedInstanceState);

        getSubscription().getTableModel().addListener(() -> updateEmptyState());

        // The observer is attached to the view's lifecycle rather than the fragment's, so its
        // lifetime follows the view.
        getViewLifecycleOwner().getLifecycle()
                .addObserver(
                        new TwsLocalBroadcastObserver(BroadcastFilters.create("atws.SCROLL_UP_ACTION"),
                                (TwsLocalBroadcastReceiver.IntentCallback) (Context context, Intent intent) -> {
                                    ListView lv = getListView();
                                    if (lv != null) lv.smoothScrollToPosition(-10);
                                    // The lambda returns Unit.INSTANCE to match the IntentCallback
                                    // return type.
                                    return Unit.INSTANCE;
                                }));
    }

    private void updateEmptyState() {
        OrdersTableRow rootRow = getSubscription().getTableModel();
        BoundTableView tableView = getTableView();

        // Either view can still be null, and then nothing changes. Visibility is only touched once
        // the model is ready and has rows; otherwise the empty view keeps its previous state.
        if (emptyStateView != null && tableView != null) {
            if (rootRow.isReady() && ((JaltaVioTableModel) rootRow.getOrdersModel()).hasRows()) {
                boolean areOnlySelectable = true;
                List<ColumnItem> rows = getTableView().getRows();
                // Every row is checked. A single non-selectable row is enough to pick GONE, and an
                // empty row list leaves the flag true.
                for (ColumnItem r : rows) {
                    if (!r.isSelectable()) areOnlySelectable = false;
                }
                emptyStateView.setVisibility(areOnlySelectable ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void updateStatusFilter(boolean byUser) {
        AbstractOrdersLogic orders = getSubscription4().getTableModel().getOrdersModel();
        // Only a user-driven change resubscribes. Other calls leave the orders model as it is and
        // do not run the inherited filter handling.
        if (byUser) {
            orders.subscribe();
        }
    }

    @Override
    public View findContentView() {
        View contentView = super.findContentView();
        // Dividers are removed only when the content view is a ListView; any other view is
        // returned unchanged.
        if (contentView instanceof ListView) {
            ListView lv = (ListView) contentView;
            BaseUIUtil.removeListDivider(lv);
        }
        return contentView;
    }
}
