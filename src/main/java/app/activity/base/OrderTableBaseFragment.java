/*
 * Base table screen listing live orders through a CompactOrderRowTable adapter. A row click takes
 * the row's order record and, when it has a symbol and a cancellable status, opens the order
 * editor through the navigator. refreshOrder recomputes the table height and shows the empty view
 * only when the adapter holds no rows.
 */
package app.activity.base;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderRefreshListener;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.table.BoundTableView;
import atws.shared.util.BaseUIUtil;

import l10n.L10N;

import jaltavio.LiveOrderRow;

import app.quoteinfo.ui.CompactOrderRowTable;

import orders.OrderRecord;

import screens.BaseTableActivity;

import app.logging.StringUtils;

import utils.CommonUtils2;

abstract public class OrderTableBaseFragment extends BaseTableActivity implements OrderRefreshListener {

    /**
     * Adapter for orders to show
     */
    public CompactOrderRowTable adapter;
    public View emptyView;

    /**
     * Click listener to open on order click.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast requires every adapter item to be a LiveOrderRow.
            LiveOrderRow pair = (LiveOrderRow) adapter.getItem(position);
            onOrderItemClicked(pair);
        }
    };

    public boolean hasData() {
        // Returns false when no adapter is set, so updateView then shows the empty view.
        return adapter != null ? adapter.getCount() > 0 : false;
    }

    @Override
    public BoundTableView getTable() {
        return adapter;
    }

    public void onOrderItemClicked(final LiveOrderRow orderRow) {
        OrderRecord orderRecord = orderRow.getOrderRecord();

        // An order with an empty symbol is logged and a short toast is shown instead of opening
        // the editor.
        if (StringUtils.isEmpty(orderRecord.getSymbol())) {
            CommonUtils2.logError("Click on order without conidExch: " + orderRecord);
            Toast.makeText(this, L10N.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            return;
        }
        // Opens the editor only when the order status passes canCancelOrderStatus. Otherwise the
        // click does nothing.
        if (OrderUtils.canCancelOrderStatus(orderRecord.getOrderStatus())) {
            // Passes no reload conid when opening from a click.
            onPriceChanged(orderRecord, null);
        }
    }

    @Override
    public void refreshOrder() {
        updateView();
    }

    public void updateView() {
        // The table is resized before visibility is decided; the empty view is shown only when
        // hasData is false.
        BaseUIUtil.updateTableHeight(adapter, getTableView(), true);
        boolean dataShown = hasData();
        BaseUIUtil.setVisibleOrGone(emptyView, !dataShown);
    }

    public void onPriceChanged(final OrderRecord orderRecord, Double reloadConid) {
        // Builds the edit intent from the order with the flag set to true and opens it through the
        // navigator rather than startActivity.
        final Intent order = BaseOrderEditFragment.createIntentFromOrder(this, orderRecord, true, reloadConid);
        getNavigator().open(order);
    }
}
