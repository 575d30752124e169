/*
 * Order type drop-down whose value source lookup maps an order type code back to its spec by
 * scanning the items in order. A code with no match, or a null code, gives null. The display value
 * is the same code, so parseValue2 inverts getDisplayValue.
 */
package app.orders.entry;

import android.view.View;

import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderScreenHost;
import atws.shared.activity.orders.OrderTypeDropDownBase;

import java.util.ArrayList;
import java.util.List;

import orders.OrderTypeSpec;

public class SymbolOrderEntry extends OrderTypeDropDownBase implements OrderEntryValueSource {
	public SymbolOrderEntry(OrderScreenHost screenHost, ArrayList items, View parentView, int changeResId, int titleResId,
			int layoutResId, OrderParamItem.OrderParamListener orderParamListener) {
		super(screenHost, items, parentView, changeResId, titleResId, layoutResId, orderParamListener);
	}
	@Override public int getTitleResId() { return 0;	}
	@Override public OrderTypeSpec parseValue2(String value) {
		for (OrderTypeSpec item : (List<OrderTypeSpec>) getItems()) {
			// The item's code is the receiver of equals, so a null value matches nothing.
			if (item.getOrderType().getCode().equals(value)) {
				return item;
			}
		}
		return null;
	}
	/**
	 * The raw value must be non-null, or this throws.
	 */
	@Override public String getDisplayValue() { return getRawValue().getOrderType().getCode(); }
}
