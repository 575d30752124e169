/*
 * Runs the alerts list: rows come from an AlertsStorage created through Control, are found by
 * conid and are sorted by the time parsed from each order's market code. subscribe avoids
 * subscribing the storage again when the selected account matches the one it already holds.
 * Otherwise it posts a LOADING state and a model clear, then subscribes the storage with the
 * inherited orders listener. shouldUpdate returns true, so any update to an existing row counts as
 * a change.
 */
package app.base3;

import account.Account;

import amc.table.ListState;

import app.alert.AlertsStorage;

import app.logging.StringUtils;

import app.model.ColumnItem;
import app.model.ListModel;

import orders.OrderRecord;

import utils.Filter2;
import utils.Logger;
import utils.ObjectComparator;
import utils.OrderEntry;
import utils.OrdersStorage;
import utils.TimeFormatUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlertsLogic extends AbstractOrdersLogic {

	/**
	 * One shared instance, whose Calendar is reused by every compare.
	 */
	public static final ObjectComparator timeComparator = new AlertTimeComparator();

	public final AlertsStorage alertsModel;
	public LiveOrderRow placeholderRow;

	public static class AlertTimeComparator implements ObjectComparator {

		public final Calendar calendar = Calendar.getInstance();

		private AlertTimeComparator() {
		}

		@Override
		public int compare(Object row1, Object row2) {
			OrderRecord order1 = ((BaseOrderRow) row1).getOrder();
			// A row without an order sorts first; because order1 is checked first, two such rows
			// compare as -1.
			if (order1 == null) {
				return -1;
			}
			OrderRecord order2 = ((BaseOrderRow) row2).getOrder();
			if (order2 == null) {
				return 1;
			}
			Date first = null;
			try {
				first = TimeFormatUtils.parseDateInto(order1.getMarketCode(), calendar);
			} catch (Exception ignore) {
			}
			Date second = null;
			try {
				second = TimeFormatUtils.parseDateInto(order2.getMarketCode(), calendar);
			} catch (Exception ignore) {
			}
			// A date that fails to parse counts as 0 and sorts before any parsed time. Example: t1
			// = 0 and t2 = 1000 give -1.
			long t1 = 0, t2 = 0;
			if (first != null) {
				t1 = first.getTime();
			}
			if (second != null) {
				t2 = second.getTime();
			}
			if (t1 < t2) {
				return -1;
			}
			return t1 == t2 ? 0 : 1;
		}

	}
	

	public AlertsLogic(ListModel model,
					   OrdersLogicHost host) {
		super(model, host);
		alertsModel = getSubscriptions().newNetworkCommand();
		// A row with no order, flagged as a placeholder.
		placeholderRow = new LiveOrderRow(null, null);
		placeholderRow.setPlaceholder(true);
	}

	@Override
	public void onLoaded(List componentRows,
							boolean refresh) {
	}

	@Override
	public ObjectComparator createSorter(List rows) {
		return timeComparator;
	}

	@Override
	public int indexOf(Object order) {
		// The cast means the keys fed to updateRows must be Long conids.
		return findRowIndex((Long) order);
	}

	@Override
	public OrdersStorage getTableModel() {
		return alertsModel;
	}

	@Override
	public boolean shouldUpdate(OrderEntry order, ColumnItem item) {
		return true;
	}

	@Override
	public void onBeforeUpdate(List rows) {
	}

	@Override
	public void subscribe() {
		super.subscribe();
		Account account = getSubscriptions().getSelectedAccount();
		// The same account means no new storage subscription and no clearing of the list.
		if (StringUtils.isSameAccount(account, alertsModel.getAccount())) {
			Logger.logWithFlag(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", account), true);
		} else {
			host.postToUi(() -> {
				getModel().setState(ListState.LOADING, null);
				getModel().clear();
			});
			// With no selected account, the list is still cleared and set to LOADING, but nothing
			// is subscribed.
			if (account != null) {
				alertsModel.subscribe(account, getOrdersListener());
			}
		}
	}

	@Override
	public void unsubscribe() {
		super.unsubscribe();
		if (alertsModel != null) {
			alertsModel.unsubscribe();
		}
	}

	public int findRowIndex(final Long filter) {
		// Finds the first row whose order's conid equals the given key.
		return getModel().getItems().findIndex(new Filter2() {
			@Override
			public boolean accept(Object object) {
				OrderRecord order = ((BaseOrderRow) object).getOrder();
				return order.getConId().equals(filter);
			}
		});
	}
}
