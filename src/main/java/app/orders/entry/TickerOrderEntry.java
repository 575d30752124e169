/*
 * Time-in-force selector whose value source lookup maps a time-in-force value back to its
 * destination item. It scans the items in list order, returns the first whose value matches by
 * StringUtils.areEqual, and gives null when none matches. getDisplayValue yields that same value,
 * so the two calls round-trip.
 */
package app.orders.entry;

import app.logging.StringUtils;

import android.view.View;

import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderScreenHost;
import atws.shared.activity.orders.TimeInForceSelector;

import java.util.ArrayList;
import java.util.List;

import orders.OrderDestination;

public class TickerOrderEntry extends TimeInForceSelector implements OrderEntryValueSource {
	public TickerOrderEntry(OrderScreenHost screenHost, ArrayList items, View parentView, int changeResId, int titleResId,
			int layoutResId, OrderParamItem.OrderParamListener orderParamListener, String exchangeUiValue) {
		super(screenHost, items, parentView, changeResId, titleResId, layoutResId, orderParamListener, exchangeUiValue);
	}
	@Override public int getTitleResId() { return 0;	}
	@Override public OrderDestination parseValue2(String value) {
		for (OrderDestination item : (List<OrderDestination>) getItems()) {
            if (StringUtils.areEqual(item.getTimeInForce().getValue(), value)) {
				return item;
			}
		}
		return null;
	}
	/**
	 * The raw value must be a non-null OrderDestination, or the cast or the call fails.
	 */
	@Override public String getDisplayValue() { return ((OrderDestination) getRawValue()).getTimeInForce().getValue();	}
}
