package app.base3;

import app.contracts.ComboContract;

import account.Account;

import app.model.ListModel;

import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;

import java.util.List;

import orders.LiveOrderStatusFilterFlagType;

/**
 * Live-orders subscription narrowed to one ComboContract filter.
 */
public class JaltaVioTableModel extends JaltaVioSubscription {

	public ComboContract filter;

	public JaltaVioTableModel(ListModel model, OrdersLogicHost host, ComboContract filter, List componentRows, List statuses, int limit, String tag, String taskHash, boolean loadTask, LiveOrderStatusFilterFlagType componentTypes, Boolean model2, Integer accountId) {
		super(model, host, componentRows, statuses, limit, tag, taskHash, loadTask, componentTypes, model2, accountId);
		this.filter = filter;
	}

	@Override
	public void subscribe(Account type) {
		// The filter is read only here, so setFilter takes effect on the next subscribe.
		getWebSubscription().requestOrders(type, filter, getStatusFilter(), getFilterText(), getSelectedRows(), getRows(), getOrdersListener(), getOrderKey(), getFlagType(), getFlag(), getCount());
	}

	/** The columns of the orders table: the orders layout. */
	public RowLayout getColumns() {
		return LayoutManager.getOrdersLayout();
	}

	public ComboContract getFilter() {
		return filter;
	}

	public void setFilter(ComboContract filter) {
		this.filter = filter;
	}

	/**
	 * Runs the given rows through the before-update and load hooks as a non-refresh load. (Not
	 * replaceRows, which sets the columns the subscription requests.)
	 */
	public void reloadRows(List rows) {
		onBeforeUpdate(rows);
		onLoaded(rows, false);
	}
	
}
