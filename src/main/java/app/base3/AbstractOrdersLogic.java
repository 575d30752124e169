/*
 * Keeps a ListModel of order rows in step with an orders feed. Feed callbacks (ordersListener) and
 * account changes (accountListener) are handed to host.postToUi. From there updateRows merges
 * incoming order keys into the model's items, then sorts, trims and sets the list state.
 * Subclasses supply the storage that resolves a key to an entry, the row lookup, the sorter and
 * the change test, and can react through the onBeforeUpdate, onRowsChanged and onLoaded hooks.
 * start clears the model before subscribing.
 */
package app.base3;

import account.Account;
import account.AccountFilter;

import amc.table.ListState;

import app.model.ColumnItem;
import app.model.ListModel;

import control.Control;

import orders.OrderRecord;
import orders.OrdersCallback;

import utils.AppFacade;
import utils.Filter2;
import utils.Logger;
import utils.ObjectComparator;
import utils.OrderEntry;
import utils.OrdersStorage;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractOrdersLogic {

	private final ListModel model;
	public final OrdersLogicHost host;
	/**
	 * True only while updateRows runs; isLoading reads it, and the atomic type lets other threads
	 * read it.
	 */
	public final AtomicBoolean loading = new AtomicBoolean();
	/**
	 * When false, the base subscribe and unsubscribe skip registering the account listener;
	 * subclasses may still do their own work.
	 */
	public final boolean subscribable;

	public final AccountFilter accountListener = new AccountFilter() {
		@Override
		public void accountSelected(Account account) {
			if (Logger.isDebugEnabled()) {
				Logger.logInfo("AbstractOrdersLogic: accountChangeEvent. New account is: " + account);
			}
			// Resubscribing is posted through the host rather than run inside the callback, so it
			// goes through the same queue as row updates.
			host.postToUi(this::resubscribeAccount);
		}

		private void resubscribeAccount() {
			subscribe();
		}
	};

	public final OrdersCallback ordersListener = new OrdersCallback() {

		@Override
		public void onError(final String data) {
			host.postToUi(() -> applyError(data));
		}

		@Override
		public void onOrders(final List componentRows,
							 final boolean refresh) {
			// Row merging runs in the posted task, not in the feed callback itself.
			host.postToUi(() -> applyOrders(componentRows, refresh));
		}

		public final void applyOrders(List componentRows,
								 boolean refresh) {
			updateRows(componentRows, refresh);
		}

		public final void applyError(String errorMsg) {
			// The error state is set and the list notified so it redraws before the host shows the
			// message.
			model.setState(ListState.ERROR, null);
			model.notifyItemsAdded();
			host.showError(errorMsg);
		}
	};

	public AbstractOrdersLogic(ListModel model,
							   OrdersLogicHost host) {
		// Subscribable defaults to true.
		this(model, host, true);
	}

	public AbstractOrdersLogic(ListModel model,
							   OrdersLogicHost host,
							   boolean subscribable) {
		this.model = model;
		this.host = host;
		this.subscribable = subscribable;
	}

	public abstract OrdersStorage getTableModel();

	public abstract ObjectComparator createSorter(List componentRows);

	/** Whether the rows are sorted with createSorter after an update; a subclass may turn it off. */
	public boolean isSortable() {
		return true;
	}

	public void onLoaded(List componentRows,
							boolean refresh) {
	}

	public void onBeforeUpdate(List componentRows) {
	}

	public abstract boolean shouldUpdate(OrderEntry order,
											ColumnItem item);

	public void onRowsChanged() {
	}

	public abstract int indexOf(Object order);

	public void runOnUiThread(Runnable task) {
		host.postToUi(task);
	}

	public void setSort(Filter2 sort) {
		OrdersStorage table = getTableModel();
		if (table != null) {
			table.setFilter(sort);
		}
	}

	public void subscribe() {
		if (subscribable) {
			getSubscriptions().addAccountListener(accountListener);
		}
	}

	public void unsubscribe() {
		if (subscribable) {
			getSubscriptions().removeAccountListener(accountListener);
		}
	}

	public boolean shouldSubscribe() {
		return true;
	}

	public void updateRows(List componentRows,
						   boolean refresh) {
		loading.set(true);
		int count = componentRows.size();
		List snapshot = model.getItems();
		boolean dataChanged = false;
		// A refresh drops every row first, so each key is rebuilt, and it counts as a change even
		// when the incoming list is empty.
		if (refresh) {
			snapshot.clear();
			dataChanged = true;
		} else {
			onBeforeUpdate(snapshot);
		}
		// Each element is an order key; a null entry from the storage means that order is gone.
		// Example: rows [A,B], incoming [B with no entry, C]: B is removed and C is built and
		// appended, so the result is [A,C], marked changed and then sorted.
		for (int i = 0; i < count; i++) {
			Object order = componentRows.get(i);
			OrderEntry entry = getTableModel().getOrder(order);
			int idx = indexOf(order);
			if (entry == null) {
				if (idx != -1) {
					snapshot.remove(idx);
					dataChanged = true;
				}
			} else {
				ColumnItem oldRow = idx != -1 ? (ColumnItem) snapshot.get(idx) : null;
				// The old row is handed to buildRow so the new row can carry over its state.
				ColumnItem item = host.buildRow(entry, oldRow);
				if (idx != -1) {
					// Once a change is seen, shouldUpdate is no longer asked.
					if (!dataChanged) {
						dataChanged = shouldUpdate(entry, oldRow);
					}
					// For order rows, the existing row object keeps its slot and only takes the
					// new order through setOrder, so the freshly built item is discarded. A
					// different settlement currency or order id triggers onRowsChanged at once.
					if (oldRow instanceof BaseOrderRow && entry instanceof OrderRecord) {
						BaseOrderRow item2 = (BaseOrderRow) oldRow;
						OrderRecord oldOrder = item2.getOrder();
						OrderRecord newOrder = (OrderRecord) entry;
						if (oldOrder != null && (!Objects.equals(oldOrder.getSettlementCurrency(), newOrder.getSettlementCurrency()) || !Objects.equals(oldOrder.getOrderId(), newOrder.getOrderId()))) {
							onRowsChanged();
						}
						item2.setOrder(newOrder);
					} else {
						snapshot.set(idx, item);
					}
				} else {
					snapshot.add(item);
					dataChanged = true;
				}
			}
		}
		// Sorting and trimming happen only when something changed.
		if (dataChanged) {
			onRowsChanged();
			ObjectComparator cmp = createSorter(snapshot);
			if (cmp != null && isSortable()) {
				AppFacade.getSession().handle(snapshot, cmp);
			}
			int noIndex = model.getNoIndex();
			// A positive limit caps the list after sorting; for example, a limit of 50 with 53
			// rows drops the last three. A value of zero or less means no cap.
			if (noIndex > 0) {
				while (snapshot.size() > noIndex) {
					snapshot.remove(snapshot.size() - 1);
				}
			}
		}
		// The state is set on every update, whether or not anything changed.
		model.setState(snapshot.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
		onLoaded(snapshot, dataChanged);
		updateLoadingState(dataChanged);
		loading.set(false);
	}


	public ListModel getModel() {
		return model;
	}

	public boolean isLoading() {
		return loading.get();
	}

	/**
	 * A change notifies the list; with no change, only the selection is cleared, using an empty
	 * index array.
	 */
	public void updateLoadingState(boolean dataChanged) {
		if (dataChanged) {
			model.notifyItemsAdded();
		} else {
			model.setSelection(new int[0]);
		}
	}

	public void start() {
		model.clear();
		if (shouldSubscribe()) {
			subscribe();
		}
	}

	public Control getSubscriptions() {
		return Control.getInstance();
	}

	public OrdersCallback getOrdersListener() {
		return ordersListener;
	}
}
