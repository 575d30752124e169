/*
 * Shows the contract's orders in a collapsible section. The section has a list view backed by a
 * CompactOrderRowTable adapter over the orders model of the host's contract-details subscription,
 * and its header counts active and total orders. A runnable registered on the model in the
 * constructor runs on model changes. It hides the section when there are no orders, otherwise
 * refreshes the list and counter, and hands the rows to the host activity for its order sheets.
 * The adapter and list exist only after content inflation and only when the host is a
 * ContractDetailsActivity2. The runnable stays registered until clearListeners removes it.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;

import java.util.List;

import jaltavio.LiveOrderRow;
import jaltavio.OrdersTableRow;

import app.model.ColumnItem;

import app.base3.BaseOrderRow;

import orders.OrderRecord;

import app.quoteinfo.ui.CompactOrderRowTable;

/**
 * Orders section wrapper
 */
public class OrdersCdSectionWrapper extends BaseCdSectionWrapper {
    public ListView ordersList;
    public CompactOrderRowTable ordersAdapter;
    public TextView counterView;

    /**
     * Section visibility follows the model: an empty model hides the section and skips the list
     * refresh. The rows are still passed to the host activity in both cases.
     */
    public final Runnable refreshCallback = new Runnable() {
        @Override
        public void run() {
            boolean hasOrders = OrdersCdSectionWrapper.this.hasOrders();
            setVisible(hasOrders);
            if (hasOrders) {
                refreshOrders();
            }

            Activity activity = getHost().getHostActivity();
            if (activity instanceof ContractDetailsActivity2) {
                ((ContractDetailsActivity2) activity).updateOrderSheets(ordersAdapter.getRows());
            }
        }
    };

    public OrdersCdSectionWrapper(ViewGroup parent, ContractDetailsHost host, ContractDescription2 contractDetails) {
        super(CdSectionWrapperId.ORDERS.getId(), parent, host, contractDetails, R.layout.contract_details_2_orders_section,
                CdSectionWrapperId.ORDERS.getCaptionResId());
        // The runnable is added to the model here and must be removed through clearListeners, or
        // it keeps firing for a discarded wrapper.
        getOrdersModel().addListener(refreshCallback);
    }


    @Override
    public void onContentInflated() {
        super.onContentInflated();
        final Activity activity = getHost().getHostActivity();
        if (activity instanceof ContractDetailsActivity2) {
            final OrdersTableRow ordersModel = getOrdersModel();
            ordersAdapter = new CompactOrderRowTable(activity, ordersModel, (ContractDetailsActivity2) activity);
            // The adapter becomes the model's listener so row changes reach the list.
            // onDataChanged restores this link if another listener has replaced it.
            ordersModel.setListener(ordersAdapter);
            ordersList = (ListView) getSectionContainer().findViewById(R.id.orders_list);
            ordersList.setAdapter(ordersAdapter);
            ordersList.setOnItemClickListener(new OrdersItemClickListener());
            ordersAdapter.notifyDataSetChanged();
            ((ContractDetailsActivity2) activity).registerOrdersList(ordersList, ordersAdapter);
            refreshOrders();
        }
    }


    @Override
    public View initTitle(String caption) {
        View title = super.initTitle(caption);
        ViewGroup titleContainer = (ViewGroup) title.findViewById(R.id.sectionTitleExtraContainer);
        // The counter lives in the title's extra container. refreshOrders checks it for null
        // because it exists only after initTitle has run.
        LayoutInflater.from(title.getContext()).inflate(R.layout.contract_details_orders_section_header, titleContainer);
        counterView = (TextView) titleContainer.findViewById(R.id.counter);
        return title;
    }

    @Override
    public void bindData(Object data) {
    }

    @Override
    public void onDataChanged() {
        Activity activity = getHost().getHostActivity();
        if (activity instanceof ContractDetailsActivity2) {
            final BaseTableModel ordersModel = getOrdersModel();
            // The comparison is by identity, so the listener is set again only when a different
            // object has taken the adapter's place.
            if (ordersModel.getListener() != ordersAdapter) {
                ordersModel.setListener(ordersAdapter);
            }
        }
    }

    public boolean hasOrders() {
        OrdersTableRow ordersModel = getOrdersModel();
        boolean result = ordersModel.getItems().size() > 0;
        return result;
    }

    public final OrdersTableRow getOrdersModel() {
        return getHost().getContractDetailsSubscription().getJaltaVioModel();
    }

    public void refreshOrders() {
        // The list height is recalculated from the adapter's current rows before the counter is
        // updated.
        BaseUIUtil.updateTableHeight(ordersAdapter, ordersList, true);
        if (counterView != null) {
            List<ColumnItem> items = getOrdersModel().getItems();
            int totalCount = items.size();

            // Active orders are BaseOrderRow items whose status allows cancellation; other rows
            // count only toward the total. For example, 5 items of which 2 are cancellable show "2
            // / 5".
            int activeCount = 0;
            for (ColumnItem item : items) {
                if (item instanceof BaseOrderRow) {
                    if (OrderStatus.cancellationAllowed((((BaseOrderRow) item).getOrder().getStatus()))) {
                        activeCount++;
                    }
                }
            }

            counterView.setText(activeCount + " / " + totalCount);
        }
    }

    @Override
    public void clearListeners() {
        getOrdersModel().removeListener(refreshCallback);
        super.clearListeners();
    }

    public class OrdersItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only LiveOrderRow items are handled. The sheet opens only for orders that can still
            // be cancelled.
            Object item = ordersAdapter.getItem(position);
            if (!(item instanceof LiveOrderRow)) {
                return;
            }
            LiveOrderRow liveOrderRow = (LiveOrderRow) item;
            OrderRecord order = liveOrderRow.getOrder();

            // A sheet opens only for a non-null order whose status passes
            // OrderUtils.canCancelOrderStatus, and only on a ContractDetailsActivity2 host. This
            // check is separate from the OrderStatus.cancellationAllowed test used by the counter.
            if (order != null && OrderUtils.canCancelOrderStatus(order.getStatus())) {
                Activity activity = getHost().getHostActivity();
                if (activity instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2) activity).showOrderSheet(liveOrderRow);
                }
            }
        }
    }
}
