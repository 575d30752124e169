/*
 * Adapts the inherited time editor to the order-entry value source: text is parsed with the
 * inherited parseTime, display text comes from the editor's own text, and the selected time is
 * rendered in UTC for order requests.
 */
package app.orders.entry;

import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderTimeParamItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarOrderEntry extends OrderTimeParamItem implements OrderEntryValueSource {
	public CalendarOrderEntry(OrderEntryFlags orderEntryFlags, Activity activity, View baseFormView, OrderParamItem.OrderParamListener orderParamListener) {
		super(orderEntryFlags, activity, baseFormView, ViewIds.time_editor, ViewIds.time_editor_text, orderParamListener);
	}
	@Override public Calendar parseValue2(String value) { return parseTime(value);	}
	@Override public int getTitleResId() { return 0;	}
	@Override public String getDisplayValue() {	return getDisplayText();	}

	/**
	 * The value is stored first so that updateState works from the new time rather than the
	 * previous one.
	 */
	public void setDateAndRefresh(String date) {
		setFromString(date);
		updateState();
	}

	/**
	 * The selected time as the order request carries it ("yyyyMMdd-HH:mm:ss" in UTC), null when no
	 * time is selected.
	 */
	public String getSelectedId() {
		Calendar selected = getSelectedCalendar();
		if (selected == null) {
			return null;
		}
		// A fixed US locale keeps the digits and separators the same whatever the device language
		// is.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
		// Formatting in UTC gives the same string for the same instant in any device zone, so
		// 14:30 local time at UTC+2 becomes "...-12:30:00".
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(selected.getTime());
	}
}
