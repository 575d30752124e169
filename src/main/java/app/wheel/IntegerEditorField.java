/*
 * Order entry field that edits an Integer value. Step edits round the current value up or down to
 * the increment from getCurrentValue and cap the result at getMaxSteps. The wheel editor gets an
 * intent carrying getWheelState and is built by createDialog, a DefaultWheelDialog unless
 * overridden. It reports back through a listener that dismisses it and stores the whole part of
 * the value. Integer.MAX_VALUE marks a value that is not set.
 */
package app.wheel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryField;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.WheelValueComponent;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import java.util.List;

import utils.NumberTextUtils;

public abstract class IntegerEditorField extends OrderEntryField {

    public Integer step = 100;
    public Integer maxValue = Integer.MAX_VALUE;

    public IntegerEditorField(ViewGroup container, OrderEntryDataHolder orderEntryDataHolder, Activity activity,
                              List<Object> arrayList, View view, int viewResourceId, int viewResourceId1,
                              int labelResourceId, int iconResourceId, int layoutResourceId,
                              int nextFocusDownResourceId, OrderParamItem.OrderParamListener listener)
    {
        super(orderEntryDataHolder, activity, arrayList, view, viewResourceId, viewResourceId1, labelResourceId, iconResourceId, layoutResourceId, nextFocusDownResourceId, listener);
        this.container = container;
    }

    /**
     * Null becomes an empty string before non-numeric characters are dropped; text that still does
     * not parse, including numbers outside the int range, yields 0 rather than null.
     */
    public static Integer parseInteger(String valueStr) {
        try {
            valueStr = StringUtils.notNull(valueStr);
            valueStr = NumberTextUtils.keepNumeric(valueStr);
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @Override
    public String formatValue(Object value) {
        return formatInteger((Integer) value);
    }

    public abstract Integer getMaxSteps();

    @Override
    public void setEditMode(boolean isUp) {
        Integer value = (Integer) getValue();
        // A missing value steps from 0.
        if (value == null) {
            value = 0;
        }
        int increment = getCurrentValue();
        int maxSteps = getMaxSteps();
        double newValue = isUp ?
                WheelValueComponent.roundUpToStep(value.intValue(), increment, increment) :
                WheelValueComponent.roundDownToStep(value.intValue(), increment, increment, isDecimal());
        // getMaxSteps caps the value itself: with a limit of 1000, a rounded 250 stays 250 while
        // 1200 becomes 1000.
        if (newValue < maxSteps) {
            newValue = (int) Math.round(newValue);
        } else {
            newValue = maxSteps;
        }

        setValueAndNotify((int) newValue);
    }

    public boolean isDecimal() {
        return false;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValid((Integer) value);
    }

    public boolean isValid(Integer value) {
        return isValueSet(value);
    }

    @Override
    public void openEditor(final Activity activity, final View anchor) {
        // A dialog already stored by setDialog stops a second one from opening.
        if (getDialog() != null) {
            return;
        }

        final WheelEditorDialog.OnWheelValueListener listener = new WheelEditorDialog.OnWheelValueListener() {
            @Override
            public void onValueSet(DialogInterface dlg, Double position) {
                dlg.dismiss();
                // The wheel value is truncated to its whole part, so 12.9 would store 12.
                setValueAndNotify(position.intValue());
            }
        };

        Intent intent = new Intent();
        PriceIncrementRule wheelState = getWheelState();
        intent.putExtra("atws.activity.wheeleditor.init_info", wheelState);
        WheelEditorDialog dlg = createDialog(activity, intent, listener, container, anchor);
        setDialog(dlg);
        dlg.show();
    }

    public WheelEditorDialog createDialog(Activity activity, Intent intent,
                                          WheelEditorDialog.OnWheelValueListener listener, ViewGroup container, View anchor) {
        return new DefaultWheelDialog(activity, intent, listener, container, anchor);
    }

    public static boolean isValueSet(Integer value) {
        // Only Integer.MAX_VALUE counts as not set; every other number is a set value.
        return !StringUtils.objectsEqual(Integer.MAX_VALUE, value);
    }

    public String formatInteger(Integer value) {
        // A null value shows as empty text; others are wrapped for bidirectional display.
        return value == null ? "" : BaseUIUtil.wrapWithBidi(value.toString()).toString();
    }

    public abstract Integer getCurrentValue();

    public abstract PriceIncrementRule getWheelState();

    /**
     * Passed to each dialog for placing it.
     */
    public final ViewGroup container;
}
