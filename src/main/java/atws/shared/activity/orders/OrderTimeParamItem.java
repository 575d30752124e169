/*
 * Order time field made of a date view, a time view and a button, plus a time picker. The picker
 * puts the chosen hour, minute and second onto the current date. The value lives in the two views'
 * text: getSelectedCalendar parses them on each call. The field saves and restores itself as a
 * "date|time|useDefault" string. The useDefault flag, the order entry flags and the selected
 * account decide what the field shows: not-set labels, the current time, or greyed views. Changes
 * from the picker or the button reach the listener as the calendar parsed back from the views.
 */
package atws.shared.activity.orders;

import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import atws.shared.activity.alerts.AbstractDateTimeField;
import atws.shared.app.AppUtils;
import atws.shared.ui.TimePickerDialog2;
import atws.shared.util.BaseUIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import orders.LabeledInt;
import orders.OrderData;

import resources.AppResources;

import app.logging.StringUtils;

import utils.CommonUtils2;

/**
 * Order time picker field
 */
public class OrderTimeParamItem extends AbstractDateTimeField {
    /**
     * Text of the today string resource, set in the static block. A date view holding this text
     * keeps today's date when parsed.
     */
    public static final String nowLabel;
    /**
     * Style 2 is DateFormat.MEDIUM in the default locale. This format parses the time view and is
     * returned by getTimeFormat.
     */
    public static final DateFormat timeFormat2 = DateFormat.getTimeInstance(2);

    @Override
    public int getMaxRange() {
        return ViewIds.orderTimeRow;
    }

    @Override
    public void onReset() {
    }

    public OrderTimeParamItem(OrderEntryFlags account1, Activity activity, View parent, int labelViewId, int fieldViewId, OrderParamListener listener1) {
        super(activity, parent, labelViewId, fieldViewId, Integer.MAX_VALUE, listener1);
        // Starts in default mode. In applyAccountState, useDefault decides between clearing the
        // time and leaving it.
        useDefault = true;
        m_pickerListener = new TimePickerDialog2.OnTimeSetListener() {

            @Override
            public void onTimeSet(int hourOfDay, int minutes, int seconds) {
                // A picked time is applied to the current date. The listener fires only when
                // isValueChanged reports a difference.
                Date selected = new Date();
                // The new Date keeps the milliseconds it had when it was created.
                selected.setHours(hourOfDay);
                selected.setMinutes(minutes);
                selected.setSeconds(seconds);
                if(isValueChanged(selected, 1)) {
                    setActive(true);
                    setTimeText(selected);
                    // The listener receives the calendar parsed back from the views, not the
                    // picked Date.
                    getListener().onChange(OrderTimeParamItem.this, getSelectedCalendar());
                }
            }

        };
        account = account1;
        notSetLabel = AppResources.getString(StringIds.dateNotSet);
        enabledColor = BaseUIUtil.getThemeColor(activity, ColorIds.enabledText);
        disabledColor = BaseUIUtil.getThemeColor(activity, ColorIds.disabledText);
        pickerButton = parent.findViewById(ViewIds.orderTimeNowButton);
        pickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                // Both views are set to their not-set labels first. The listener then gets
                // whatever parseCalendar makes of those labels.
                clearTime();
                getListener().onChange(OrderTimeParamItem.this, getSelectedCalendar());
            }

        });
    }

    @Override
    public boolean isTimeChanged(Date selected, Calendar current) {
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND. So only the time of
        // day is compared and the date is ignored.
        return current.get(11) != selected.getHours() || current.get(12) != selected.getMinutes() || current.get(13) != selected.getSeconds();
    }

    @Override
    public AlertDialog createTimePickerDialog(Context context, Date selected, boolean mIs24HourView) {
        return new TimePickerDialog2(context, m_pickerListener, selected.getHours(), selected.getMinutes(), selected.getSeconds(), mIs24HourView) {

            @Override
            public void dismiss() {
                // Both show and dismiss are skipped while the context is finishing, so the dialog
                // is neither shown nor dismissed for a screen that is going away.
                if(!AppUtils.isFinishing(context)) {
                    super.dismiss();
                }
            }

            @Override
            public void show() {
                if(!AppUtils.isFinishing(context)) {
                    super.show();
                }
            }

        };
    }

    public static String buildValue(String date1, String time, boolean useDef) {
        // Joins the parts with '|': buildValue("d", "t", true) gives "d|t|true".
        return date1 + '|' + time + '|' + Boolean.toString(useDef);
    }

    public static Calendar parseCalendar(String date1, String timeValue) {
        Calendar calendar;
        calendar = Calendar.getInstance();
        try {
            // A date text equal to nowLabel keeps the calendar's current date. Any other text is
            // parsed with the inherited dateFormat.
            if (!StringUtils.areEqual(date1, nowLabel)) {
                calendar.setTime(dateFormat.parse(date1));
            }
            // Hour, minute and second come from the time text, and milliseconds are zeroed. For
            // example, the today text with "10:30:00 AM" in a US-English locale gives today at
            // 10:30:00.000. A ParseException from either text makes the result null.
            Date time = timeFormat2.parse(timeValue);
            calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
            calendar.set(Calendar.MINUTE, time.getMinutes());
            calendar.set(Calendar.SECOND, time.getSeconds());
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (ParseException e) {
            calendar = null;
        }
        return calendar;
    }

    public static String[] splitValue(String date1) {
        // The -1 limit keeps trailing empty parts. "a||" splits into "a", "" and "", which is
        // three parts. A plain split would give one part, which setFromString's length check would
        // reject.
        return date1.split("\\|", -1);
    }

    @Override
    public void applyRecord(Object data) {
        OrderData spec = (OrderData) data;
        // The symbol code is read as the stored time. A Long is epoch milliseconds, with 0 meaning
        // not set. A String is the saved "date|time|useDefault" form. Anything else falls back to
        // the order's allocation.
        Object value = spec.getSymbolCode();
        if (value instanceof Long) {
            long millis = (Long) value;
            if (0L == millis) {
                clearTime();
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                setCalendar(calendar);
            }
        } else {
            if (value instanceof String) {
                setFromString((String) value);
            } else {
                Object allocationName = spec.getAllocationName();
                if (allocationName != null) {
                    Account allocationData;
                    if (allocationName instanceof Account) {
                        allocationData = (Account) allocationName;
                    } else {
                        // A name that is not already an Account is normalized and looked up. A
                        // failed lookup leaves the field as it is.
                        allocationData = AllocationDataHolder.fromName(StringUtils.normalize(allocationName.toString()));
                    }
                    if(allocationData != null) {
                        applyAccountState(allocationData);
                    }
                }
            }
        }
        // Runs whichever branch was taken, so colours and enabling follow the new text and
        // useDefault.
        updateState();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.ALGO_TYPE;
    }

    @Override
    public String getDisplayText() {
        return buildValue(getDateView().getText().toString(), timeView.getText().toString(), useDefault);
    }

    public void setCalendar(Calendar value) {
        // Null clears the field instead of being passed on to the base class.
        if (value == null)
            clearTime();
        else
            super.setValue(value);
    }

    @Override
    public Object getRawValue() {
        return getSelectedCalendar();
    }

    /**
     * Returns selected Calendar
     */
    @Override
    public Calendar getSelectedCalendar() {
        // Parsed afresh from the two views on every call, so the result is null whenever either
        // text fails to parse.
        return parseCalendar(getDateView().getText().toString(), timeView.getText().toString());
    }

    @Override
    public void updateDisplay(Calendar value) {
    }

    @Override
    public void onUpdate() {
        // The field turns read-only while the order entry flags report pending changes.
        setReadOnly(account.hasPendingChanges());
    }

    @Override
    public void setDateText(Date date) {
        // Today's date is shown as the today text, which parseCalendar reads back as the current
        // date.
        if (DateUtils.isToday(date.getTime())) {
            getDateView().setText(StringIds.today);
        } else {
            super.setDateText(date);
        }
        // If the field is active and the time still shows its not-set label, the time is filled
        // with the current time and the field is deactivated. setActive(false) comes first, so
        // setTimeText, which checks isActive, does not call back into this method.
        if (isActive() && timeView.getText().equals(AppResources.getString(StringIds.timeNotSet))) {
            setActive(false);
            setTimeText(Calendar.getInstance().getTime());
            pickerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTimeText(Date formatted) {
        super.setTimeText(formatted);
        // Mirror of the check in setDateText, and guarded the same way by clearing active before
        // the call.
        if (isActive() && getDateView().getText().equals(notSetLabel)) {
            setActive(false);
            setDateText(Calendar.getInstance().getTime());
            pickerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DateFormat getTimeFormat() {
        return timeFormat2;
    }

    public void applyAccount(Account accountData) {
        // Applies the account only while both views are still empty, then refreshes the view
        // state.
        if(hasValidText()) {
            applyAccountState(accountData);
            updateState();
        }
    }

    public void updateState() {
        // Nothing changes while the field is enabled. Otherwise useDefault greys out and disables
        // both views.
        if(!isEnabled()) {
            applyColor(useDefault);
            getDateView().setEnabled(!useDefault);
            timeView.setEnabled(!useDefault);
        }
    }

    public void applyColor(boolean makeGreyed) {
        int colorId = makeGreyed ? disabledColor : enabledColor;
        getDateView().setTextColor(colorId);
        timeView.setTextColor(colorId);
        // refreshButton runs after every colour change, so the button's visibility follows the
        // same flags.
        refreshButton();
    }

    @Override
    public void applyEnabled() {
        applyColor(isEnabled());
    }

    public void applyAccountState(Account accountData) {
        // An invalid account changes nothing. For a valid one, read-only order flags put the
        // current time in place. Otherwise default mode clears the time.
        if(Account.isValid(accountData)) {
            if(account.isReadOnly()) {
                setNow();
                showNow();
            } else if(useDefault) {
                clearTime();
            }
        }
    }

    public Calendar parseTime(String storeValue) {
        // storeValue must contain at least one '|', or list[1] is out of range. A useDefault part
        // is not needed here.
        String list[] = splitValue(storeValue);
        return parseCalendar(list[0], list[1]);
    }

    public Long getTimeMillisValue() {
        Calendar value = getSelectedCalendar();
        // Null when the views do not parse.
        return value == null ? null : value.getTimeInMillis();
    }

    public final boolean hasValidText() {
        return StringUtils.isEmpty(timeView.getText().toString()) &&
                StringUtils.isEmpty(getDateView().getText().toString());
    }

    public void showNow() {
        useDefault = false;
        updateState();
    }

    public final void refreshButton() {
        boolean isVisible = false;
        if (!isEnabled()) {
            // The button shows only when the field is not enabled, useDefault is off, and the date
            // text differs from notSetLabel.
            if (!useDefault) {
                isVisible = !StringUtils.areEqual(notSetLabel, getDateView().getText().toString());
            }
        }
        BaseUIUtil.setVisibleOrGone(pickerButton, isVisible);
    }

    @Override
    public void setEditable(boolean toggled) {
    }

    public final void setNow() {
        // Sets the current instant and shows the button, even in states where refreshButton would
        // hide it on its next run.
        setCalendar(Calendar.getInstance());
        pickerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateText(Object value) {
        // Goes to updateDisplay, which is empty here, so a value passed through this path writes
        // no text itself.
        updateDisplay((Calendar) value);
    }

    public final void clearTime() {
        timeView.setText(StringIds.timeNotSet);
        getDateView().setText(notSetLabel);
        refreshButton();
    }

    @Override
    public void setValue(Object val) {
        // Any non-null value that is not a Calendar fails the cast.
        setCalendar((Calendar) val);
    }

    public void setFromString(String storeValue) {
        // Null or empty input is ignored. Fewer than three parts are logged and leave the views
        // unchanged. Otherwise the date and time texts are restored as stored, and any third part
        // other than "true" (case ignored) turns useDefault off.
        if (StringUtils.isNotEmpty(storeValue)) {
            String array[] = splitValue(storeValue);
            if (array.length < 3) {
                CommonUtils2.logError("OrderParamItemOrderTime.setFromString wrong format:" + storeValue);
                return;
            }
            getDateView().setText(array[0]);
            timeView.setText(array[1]);
            useDefault = Boolean.parseBoolean(array[2]);
        }
    }

    /**
     * The stored form of the field, "date|time|useDefault", which setFromString reads back.
     */
    public String saveToString() {
        return buildValue(getDateView().getText().toString(), timeView.getText().toString(), useDefault);
    }

    public String getDateString() {
        return saveToString();
    }

    public void restoreFromString(String storeValue) {
        setFromString(storeValue);
    }

    /** The field for the account the screen opens with. */
    public void initForAccount(Account account) {
        applyAccount(account);
    }

    /** Another account was selected. */
    public void onAccountChanged(Account account) {
        applyAccountState(account);
    }

    /** The selected time in milliseconds; null when none is selected. */
    public Long getSelectedTime() {
        return getTimeMillisValue();
    }

    public void resetToDefault() {
        useDefault = true;
        updateState();
    }

    public void useNowIfAllowed() {
        // Fills in the current time and activates the field only when the order flags are not
        // read-only and the field is still in default mode.
        if(!account.isReadOnly() && useDefault){
            setNow();
            showNow();
            setActive(true);
        }
    }

    static {
        nowLabel = AppResources.getString(StringIds.today);
    }

    /**
     * Order entry flags, read for the read-only state and for pending changes.
     */
    public final OrderEntryFlags account;
    public final String notSetLabel;
    public final int enabledColor;
    public final int disabledColor;
    public final View pickerButton;

    /**
     * if true the date and time views are greyed out and disabled.
     */
    public boolean useDefault;
    public final TimePickerDialog2.OnTimeSetListener m_pickerListener;
}
