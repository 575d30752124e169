/*
 * A form field that edits an alert's date and time through two TextViews, each of which opens a
 * picker dialog when tapped. A tap parses the view's current text to set the picker's starting
 * value. When a value is picked, isValueChanged compares it with the calendar read back from both
 * views. Only a real change marks the field modified, rewrites the text, passes the combined
 * calendar to the listener and restyles it through onReset. The visible text is the field's state,
 * so writing and parsing must use the same dateFormat and getTimeFormat.
 */
package atws.shared.activity.alerts;

import app.resources.ColorIds2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.app.AppUtils;
import atws.shared.util.BaseUIUtil;

import app.alert.AlertInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import resources.StringResources;
import utils.DateUtils2;
import utils.StringUtils;

public abstract class AbstractDateTimeField extends OrderParamItem {
    /**
     * These formats both write the views' text and parse it back in getSelectedCalendar and the
     * click handlers, so that text always round-trips.
     */
    public static final DateFormat dateFormat = DateFormat.getDateInstance();
    public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    public static final DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    public static final DateFormat mediumTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    public static final DateFormat englishDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
    public static final DateFormat englishTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);

    public TextView timeView;

    public AlertDialog timePickerDialog;
    public DatePickerDialog datePickerDialog;

    /**
     * The date view is whatever getRootView returns, cast to TextView, while the time view is
     * looked up directly in rootView by timeViewId.
     */
    public AbstractDateTimeField(Activity activity, View rootView, int dateViewId, int timeViewId, int tabIndex, OrderParamListener listener) {
        super(new OrderEditorParams().setActivity(activity).setView(rootView).setFirstIndex(dateViewId).setSecondIndex(tabIndex).setListener(listener));
        timeView = (TextView) rootView.findViewById(timeViewId);
        timeView.setOnClickListener((View v) -> onTimeClick(activity, v));
        getDateView().setOnClickListener((View v) -> onDateClick(activity, v));
    }

    /**
     * Either dialog may be null if its picker was never opened, and only a dialog that is showing
     * gets dismissed.
     */
    public static void dismissDialogs(AlertDialog dateDialog, AlertDialog timeDialog) {
        if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
        }

        if (timeDialog != null && timeDialog.isShowing()) {
            timeDialog.dismiss();
        }
    }

    /**
     * A null or unparseable string yields the current date and time rather than null.
     */
    public static Calendar parseCalendar(String strValue) {
        Calendar cal = Calendar.getInstance();
        if (strValue != null) {
            try {
                cal.setTime(DateUtils2.parseDate(strValue));
            } catch (ParseException e) {
                // keeps the current time
            }
        }
        return cal;
    }

    @Override
    public void applyRecord(Object record) {
        // The alert's note string holds the stored date-time; the value is applied first and only
        // then locked when the alert can't be edited.
        setValue(parseValue(((AlertInfo) record).getNote()));
        if (!AlertDetailBase.canEdit(((AlertInfo) record))) {
            setEditable(false);
        }
    }

    public boolean isTimeEditable() {
        return true;
    }

    /**
     * The overrides make show and dismiss do nothing once the context is destroyed, so a late call
     * on a finished activity is ignored.
     */
    public AlertDialog createTimePickerDialog(final Context context, Date date, boolean is24HourFormat) {
        return new TimePickerDialog(context, timeSetListener,
                date.getHours(), date.getMinutes(), is24HourFormat) {

            @Override
            public void dismiss() {
                if (AppUtils.isDestroyed(context)) {
                    return;
                }
                super.dismiss();
            }

            @Override
            public void show() {
                if (AppUtils.isDestroyed(context)) {
                    return;
                }
                super.show();
            }
        };
    }

    public TextView getDateView() {
        return (TextView) getRootView();
    }

    public DatePickerDialog createDatePickerDialog(Date date, final Context context) {
        // Date.getYear counts from 1900, so 1900 is added to get the calendar year the picker
        // expects. getMonth is already zero-based, matching the picker's month argument.
        return new DatePickerDialog(context, dateSetListener,
                date.getYear() + 1900, date.getMonth(), date.getDate()) {

            @Override
            public void dismiss() {
                if (AppUtils.isDestroyed(context)) {
                    return;
                }
                super.dismiss();
            }

            @Override
            public void show() {
                if (AppUtils.isDestroyed(context)) {
                    return;
                }
                super.show();
            }
        };
    }

    @Override
    public String formatValue(Object value) {
        return formatCalendar((Calendar) value);
    }

    @Override
    public Calendar parseValue(String str) {
        return parseCalendar(str);
    }

    public String formatCalendar(Calendar cal) {
        return DateUtils2.formatDate(cal.getTime());
    }

    /**
     * Both strings are parsed before cal is touched, so a failure in either returns the current
     * time as a whole rather than a half-applied mix.
     */
    public Calendar getSelectedCalendar() {
        Calendar cal = Calendar.getInstance();
        try {
            Date date = dateFormat.parse(getDateView().getText().toString());
            Date time = getTimeFormat().parse(timeView.getText().toString());

            cal.setTime(date);
            cal.set(Calendar.HOUR, time.getHours());
            cal.set(Calendar.MINUTE, time.getMinutes());
        } catch (ParseException pe) {
            // falls back to the current time
        }
        return cal;
    }

    public boolean isTimeChanged(Date time, Calendar cal) {
        // Only the 24-hour hour and the minute are compared, so seconds never count as a change.
        return cal.get(Calendar.HOUR_OF_DAY) != time.getHours() || cal.get(Calendar.MINUTE) != time.getMinutes();
    }

    // fieldType 1 compares the time, any other value the date
    public boolean isValueChanged(Date date, int fieldType) {
        // The date branch compares day, month and year, adding 1900 to Date.getYear to match
        // Calendar.YEAR.
        Calendar previousCal = getSelectedCalendar();
        boolean valueChanged = true;
        if (previousCal != null) {
            if (fieldType == 1) {
                valueChanged = isTimeChanged(date, previousCal);
            } else if (previousCal.get(Calendar.DATE) == date.getDate() &&
                    previousCal.get(Calendar.MONTH) == date.getMonth() &&
                    previousCal.get(Calendar.YEAR) == date.getYear() + 1900) {
                valueChanged = false;
            }
        }
        return valueChanged;
    }

    public final TimePickerDialog.OnTimeSetListener timeSetListener = (TimePicker view, int hourOfDay, int minute) -> onTimeSet(view, hourOfDay, minute);

    public final DatePickerDialog.OnDateSetListener dateSetListener = (DatePicker view, int year, int monthOfYear, int dayOfMonth) -> onDateSet(view, year, monthOfYear, dayOfMonth);

    /**
     * The new Date starts as now, and only its hour and minute are set. A pick equal to the shown
     * time does nothing: no modified flag, no listener call and no restyle.
     */
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Date newTime = new Date();
        newTime.setHours(hourOfDay);
        newTime.setMinutes(minute);

        if (isValueChanged(newTime, 1)) {
            setModified(true);
            setTimeText(newTime);
            // The listener gets the calendar re-read from the just-updated text, so it sees the
            // combined date and new time.
            getListener().onChange(this, getSelectedCalendar());
            onReset();
        }
    }

    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Date newDate = new Date();
        // The day is set to 1 before the month so the Date cannot roll over. For example, on the
        // 31st, setting month 1 (February) would otherwise land in March; the chosen day is
        // applied last.
        newDate.setDate(1);
        newDate.setYear(year - 1900);
        newDate.setMonth(monthOfYear);
        newDate.setDate(dayOfMonth);

        if (isValueChanged(newDate, 0)) {
            setModified(true);
            setDateText(newDate);
            getListener().onChange(this, getSelectedCalendar());
            onReset();
        }
    }

    /**
     * is24HourFormat follows the device setting. If the current time text doesn't parse, the
     * picker opens at the current time.
     */
    public final void onTimeClick(Activity activity, View v) {
        if (!isDisabled() && isEditable()) {
            String str = timeView.getText().toString();
            boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(activity);
            Date date = new Date();
            try {
                date = getTimeFormat().parse(str);
            } catch (ParseException pe) {
                // keeps the current time
            }
            timePickerDialog = createTimePickerDialog(activity, date, is24HourFormat);
            timePickerDialog.show();
        }
    }

    public final void onDateClick(Activity activity, View v) {
        if (!isDisabled() && isEditable()) {
            showDatePicker(activity);
        }
    }

    /**
     * Unlike onDateClick, this does no disabled or editable check, so callers invoking it directly
     * must do that themselves.
     */
    public final void showDatePicker(Activity activity) {
        String str = getDateView().getText().toString();
        Date date = new Date();
        try {
            date = dateFormat.parse(str);
        } catch (ParseException pe) {
            // keeps the current date
        }
        datePickerDialog = createDatePickerDialog(date, activity);
        datePickerDialog.show();
    }

    @Override
    public void onReset() {
        // Both views turn bold while a change is pending and return to normal once none is.
        boolean pendingChange = hasPendingChange();
        BaseUIUtil.setBoldOrNormal(getDateView(), pendingChange);
        BaseUIUtil.setBoldOrNormal(timeView, pendingChange);
        super.onReset();
    }

    public void setDateText(Date date) {
        getDateView().setText(dateFormat.format(date));
    }

    public void applyCalendar(Calendar cal) {
        if (cal != null) {
            Date date = cal.getTime();
            setDateText(date);
            setTimeText(date);
        }
    }

    /**
     * A null calendar clears the text. Otherwise the date and the time are joined with a single
     * space.
     */
    public void updateDisplay(Calendar cal) {
        Date date = null;
        if (cal != null) {
            date = cal.getTime();
        }
        applyText(date != null ? StringUtils.concat3(dateFormat.format(date), " ", getTimeFormat().format(date)) : "");
    }

    public void setTimeText(Date date) {
        timeView.setText(getTimeFormat().format(date));
    }

    /**
     * Subclasses can override this, and every time read and write goes through it, so an override
     * changes parsing and display together.
     */
    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    @Override
    public void hideDialog() {
        dismissDialogs(datePickerDialog, timePickerDialog);
    }

    @Override
    public void applyEnabled() {
        // The time view is removed (GONE) when the field is disabled or isTimeEditable returns
        // false, and shown otherwise.
        final boolean disabled = isDisabled();
        int visibility = View.GONE;
        if (!disabled && isTimeEditable()) {
            visibility = View.VISIBLE;
        }
        timeView.setVisibility(visibility);
        super.applyEnabled();
    }

    @Override
    public void applyValue(Object value) {
        applyCalendar((Calendar) value);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // Only the non-editable case recolors the text, so passing true does not restore the
        // normal color.
        if (!editable) {
            int textColor = StringResources.getColor(ColorIds2.disabledTextColor);
            timeView.setTextColor(textColor);
            getDateView().setTextColor(textColor);
        }
    }

    @Override
    public void updateText(Object value) {
        updateDisplay((Calendar) value);
    }
}
