/*
 * Abstract price editor that exposes the inherited wheel field through the value source contract;
 * text is parsed with the inherited parseValue, and the display value is the raw value passed
 * through formatDouble, while subclasses supply the remaining behaviour.
 */
package app.orders.entry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.wheel.PriceEditorField;

import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderParamItem;

import java.util.ArrayList;

public abstract class DoubleOrderEditor extends PriceEditorField implements OrderEntryValueSource {
	public DoubleOrderEditor(ViewGroup layoutViewGroup, OrderEntryDataHolder data, Activity parentActivity, ArrayList items, View parentView,
			int wholeLen, int wholeRange, int decLen, int decRange, int delta, int deltaShift, OrderParamItem.OrderParamListener orderParamListener ) {
		super(layoutViewGroup, data, parentActivity, items, parentView, wholeLen, wholeRange, decLen, decRange, delta, deltaShift, orderParamListener);
	}

	@Override public int getTitleResId() {
		return 0;
	}
	@Override public Double parseValue2(String value) { return parseValue(value); }
	/**
	 * The raw value must be a Double; any other type throws ClassCastException here.
	 */
	@Override public String getDisplayValue() { return formatDouble((Double) getRawValue()); }
}
