package app.orders.entry;

import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderTimeParamItem;

import java.util.Calendar;

public class CalendarOrderEntry extends OrderTimeParamItem implements OrderEntryValueSource {
	public CalendarOrderEntry(OrderEntryFlags orderEntryFlags, Activity activity, View baseFormView, OrderParamItem.OrderParamListener orderParamListener) {
		super(orderEntryFlags, activity, baseFormView, ViewIds.time_editor, ViewIds.time_editor_text, orderParamListener);
	}
	/**
	 * Delegates to parseTime, and getDisplayValue returns the editor's display text.
	 */
	@Override public Calendar parseValue2(String value) { return parseTime(value);	}
	@Override public int getTitleResId() { return 0;	}
	@Override public String getDisplayValue() {	return getDisplayText();	}

	/**
	 * The text is applied first, and updateState then refreshes the shown state from the new
	 * value.
	 */
	public void setDateAndRefresh(String date) {
		setFromString(date);
		updateState();
	}
}
