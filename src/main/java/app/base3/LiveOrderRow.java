/*
 * Row for an alert order that holds the order twice, as the base OrderRecord and cast to
 * AlertOrder, so the constructor needs an AlertOrder or null; setLiveOrder updates both together.
 */
package app.base3;

import app.alert.AlertOrder;

import orders.OrderRecord;

public class LiveOrderRow extends BaseOrderRow {

	public AlertOrder liveOrder;

	public LiveOrderRow(OrderRecord order, BaseOrderRow oldRow) {
		super(order, oldRow);
		this.liveOrder = (AlertOrder) order;
	}

	public AlertOrder getLiveOrder() {
		return liveOrder;
	}

	public Long getConId() {
		return liveOrder != null ? liveOrder.getConId() : null;
	}

	public String getLiveOrderText() {
		return liveOrder != null ? liveOrder.getSymbolName() : null;
	}

	public void setLiveOrder(AlertOrder order) {
		super.setOrder(order);
		this.liveOrder = order;
	}

}
