/*
 * Integer quantity field built on PriceEditorField. Two special values, no quantity (null) and
 * zero, are shown as hint texts instead of numbers. hintFor and formatDouble turn values into
 * those hints. parseValue and getCurrentText turn the hints back into null or 0, so text and value
 * round-trip. Every write passes through setRoundedValue, which snaps fractional input to the size
 * step. User edits pass through applyQuantity, which rejects values above the data holder's upper
 * limit. The step comes from the order rules' size increment.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.logging.StringUtils;
import resources.StringResources;
import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.wheel.DecimalWheelDialog;
import app.wheel.OrderPriceWheelDialog;
import app.wheel.PriceEditorField;
import app.wheel.WheelEditorDialog.OnWheelValueListener;
import app.xml.tags.AlertFieldIds;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;

public class OrderParamItemQuantity extends PriceEditorField {

    public static final String EMPTY_HINT = StringResources.getString(StringIds.quantityEmptyHint);
    public static final String ZERO_HINT = StringResources.getString(StringIds.quantityZeroHint);
    /** The labels of the two option buttons of the quantity wheel: the two hint values. */
    public static final String PRIMARY_OPTION = EMPTY_HINT;
    public static final String SECONDARY_OPTION = ZERO_HINT;

    public OrderParamItemQuantity(OrderEntryDataHolder dataHolder, Activity activity, ArrayList currItemN, View rowView,
            int textId, OrderParamItem.OrderParamListener listener) {
        // With no host2 the container is null. The range is passed as Integer.MAX_VALUE.
        super(dataHolder.getHost2() != null ? dataHolder.getHost2().getContainerView() : null, dataHolder, activity, currItemN, rowView, Integer.MAX_VALUE, textId, ViewIds.quantityButton, ViewIds.quantityUnit, ViewIds.quantityCash, ViewIds.quantitySwitch, listener);
        // Fraction digits are set to 0 because quantities are whole numbers and allowsFraction
        // returns false.
        getEditText().setHintTextColor(BaseUIUtil.getThemeColor(activity, ColorIds.hintText));
        getDecimalFormatter().setMinimumFractionDigits(0);
    }

    /**
     * Maps the special values to display texts: null gives EMPTY_HINT, 0 gives ZERO_HINT, and
     * Double.MAX_VALUE gives a single space so it shows blank. Any other value returns null, which
     * tells callers to format the number normally.
     */
    public static String hintFor(Double value) {
        if (value == null)
            return EMPTY_HINT;
        if (value == 0d)
            return ZERO_HINT;
        if (value == Double.MAX_VALUE)
            return " ";
        return null;
    }

    /**
     * Null counts as valid here, so an empty quantity passes validation.
     */
    @Override
    public boolean isValidPrice(Double d) {
        return d == null || super.isValidPrice(d);
    }

    /**
     * The record's max price may be a Double or a String. An empty string becomes null, and a
     * string that cannot be parsed also becomes null rather than throwing.
     */
    @Override
    public void applyRecord(Object record) {
        Object o = ((OrderData) record).getMaxPrice();
        if (o instanceof Double) {
            setRoundedValue((Double) o);
        } else {
            try {
                setRoundedValue(StringUtils.isNotEmpty((String) o) ? Double.valueOf(Double.parseDouble((String) o)) : null);
            } catch (NumberFormatException nfe) {
                setRoundedValue(null);
            }
        }
    }

    @Override
    public void setInputType(EditText edit) {
        if (edit != null) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * The limit test is written as !(upperLimit >= quantity), so NaN is rejected as well. For
     * example, with a limit of 1000, a request for 1500 keeps the current value. Double.MAX_VALUE
     * is exempt because it is the blank sentinel.
     */
    public void applyQuantity(Double quantity) {
        Double upperLimit = getDataHolder().getUpperLimit();
        // keep the current value when the new one is above the upper limit
        if (upperLimit != null && quantity != null && quantity != Double.MAX_VALUE && !(upperLimit >= quantity)) {
            quantity = (Double) getValue2();
        }
        // This calls super directly because this class's own setValueAndNotify calls
        // applyQuantity, so calling it here would recurse.
        super.setValueAndNotify(quantity);
    }

    public String formatQuantity(Double d) {
        String hint = hintFor(d);
        if (hint == null) {
            hint = d != null ? (d.intValue() + "") : null;
        }
        return hint;
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.STOP_TYPE;
    }

    @Override
    public Double getRawValue() {
        // Formatting and then parsing again normalizes the stored value through the hint mapping:
        // null stays null and 0 stays 0.
        return parseValue(formatDouble((Double) getValue2()));
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.SIZE.getCode();
    }

    public boolean isBlankOrValid(Double qty) {
        return qty == null || isValidPrice(qty);
    }

    public void setRoundedValue(Double qty) {
        // round down to a whole multiple of the size increment
        if (PriceIncrementRule.isFractional(qty)) {
            Double qtyStep = getPriceStepValue();
            // With a step of 100 and a quantity of 250.5, 250.5/100 = 2.505 is truncated to 2,
            // giving 200.
            qty = qtyStep * ((int) (qty / qtyStep));
        }
        super.setValue(qty);
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double) value);
    }

    @Override
    public String getDisplayText() {
        Double qty = getRawValue();
        // Null and the MAX_VALUE sentinel both display as formatDouble(null), which is EMPTY_HINT.
        return ((qty != null) && qty != Double.MAX_VALUE) ? super.getDisplayText() : formatDouble(null);
    }

    @Override
    public boolean clearValue() {
        setRoundedValue(null);
        return false;
    }

    /**
     * Swaps hint texts in and out as editing starts and stops. With no value, entering edit mode
     * feeds ZERO_HINT through setRawText, which parses it to 0. Leaving edit mode with 0 feeds
     * EMPTY_HINT, which parses back to null. A positive value no larger than one step, for example
     * 50 with step 100, is shown as ZERO_HINT and so becomes 0. All other cases use the parent's
     * edit mode.
     */
    @Override
    public void setEditMode(boolean isEditMode) {
        Double value = (Double) getValue2();
        if (value == null) {
            if (isEditMode) {
                setRawText(ZERO_HINT);
            }
            return;
        }
        if (value == 0 && !isEditMode) {
            setRawText(EMPTY_HINT);
        } else if (value > 0 && !isEditMode && value <= getPriceStepValue()) {
            setRawText(ZERO_HINT);
        } else {
            super.setEditMode(isEditMode);
        }
    }

    @Override
    public void refreshText() {
        updateValidity();
    }

    @Override
    public int getMaxRange() {
        return ViewIds.quantityRange;
    }

    @Override
    public void setValueAndNotify(Object value) {
        applyQuantity((Double) value);
    }

    /**
     * Empty text falls back to the edit text's hint, so a blank field keeps the meaning of its
     * hint. Text that parses to an invalid value keeps the old value instead of applying it.
     */
    @Override
    public void setRawText(String text) {
        Double old = (Double) getValue2();
        if (StringUtils.isEmpty(text)) {
            CharSequence hint = getEditText().getHint();
            if (hint != null && !StringUtils.isEmpty(hint.toString())) {
                text = hint.toString();
            }
        }
        Double val = parseValue(text);
        applyQuantity(isValidPrice(val) ? val : old);
    }

    @Override
    public String formatValue2(Object value) {
        return formatQuantity((Double) value);
    }

    /**
     * A blank field reports its hint as its text, so callers parsing the current text get null or
     * 0 back, not an empty string.
     */
    @Override
    public String getCurrentText() {
        EditText editText = getEditText();
        String text = editText.getText().toString();
        CharSequence hint = editText.getHint();
        if (StringUtils.isEmpty(OrderParamItem.trimOrEmpty(text)) && hint != null && !StringUtils.isEmpty(hint.toString())) {
            return hint.toString();
        }
        return super.getCurrentText();
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderTypeSpec orderSpec = dataHolder != null ? dataHolder.getOrderTypeSpec() : null;
        // The field becomes read-only only when the order type has a discretionary part, the order
        // itself is not read-only, and the drop-down mode is basic.
        setReadOnly(orderSpec != null && orderSpec.hasDiscretionary() && !dataHolder.isReadOnlyOrder() && dataHolder.getDropDownMode().basic());
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValidPrice((Double) value);
    }

    @Override
    public boolean isValidValue2(Object value) {
        return isBlankOrValid((Double) value);
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        // Without rules or a size increment, the step falls back to 100.
        Integer increment = orderRules != null ? orderRules.getSizeIncrement() : null;
        setPriceStep(increment != null ? increment.doubleValue() : 100.0);
    }

    @Override
    public void setDisplayValue(String text) {
        // The three hint texts, EMPTY_HINT, ZERO_HINT and the single space, are shown as the hint
        // of an empty edit text rather than as its content. This is what lets getCurrentText and
        // setRawText recover them.
        if (StringUtils.textEquals(text, EMPTY_HINT) || StringUtils.textEquals(text, ZERO_HINT) || StringUtils.textEquals(text, " ")) {
            TextView editText = getEditText();
            editText.setText(null);
            editText.setHint(text);
            updateValidity();
        } else {
            super.setDisplayValue(text);
        }
    }

    @Override
    public boolean allowsFraction() {
        return false;
    }

    @Override
    public boolean isWholeStepEnabled() {
        return true;
    }

    @Override
    public void setValue(Object value) {
        setRoundedValue((Double) value);
    }

    @Override
    public DecimalWheelDialog createDialog(Activity activity, Intent intent, OnWheelValueListener listener, ViewGroup parent, View rowView) {
        return new OrderPriceWheelDialog(activity, intent, listener, parent, this, rowView);
    }

    /**
     * The wheel counts in steps. The increment is the rounded step, at least 1. The start value is
     * the current quantity divided by the step and rounded; for example, 250 with step 100 gives
     * Math.round(2.5) = 3. An invalid or missing value starts at 0. The maximum is the data
     * holder's upper limit, rounded.
     */
    @Override
    public PriceIncrementRule configureWheel(Double current) {
        Double stepValue = getPriceStepValue();
        double increment = Math.max(Math.round(stepValue), 1L);
        double startValue = (current != null && isValidPrice(current)) ? Math.round(current / stepValue) : 0L;
        return getWheelState()
                .setStartValue(startValue)
                .setIncrement(increment)
                .setMinPrice(increment)
                .setMaxPrice(Math.round(getDataHolder().getUpperLimit()));
    }

    /**
     * The inverse of hintFor: EMPTY_HINT, empty text and null text give null, and ZERO_HINT gives
     * 0. All other text is trimmed and handed to the parent parser.
     */
    @Override
    public Double parseValue(String text) {
        String trimmed = OrderParamItem.trimOrEmpty(text);
        if (StringUtils.isEmpty(text) || StringUtils.textEquals(trimmed, EMPTY_HINT.trim()))
            return null;
        if (StringUtils.textEquals(trimmed, ZERO_HINT.trim()))
            return 0d;
        return super.parseValue(trimmed);
    }

    @Override
    public String formatDouble(Double value) {
        String hint = hintFor(value);
        return hint != null ? hint : super.formatDouble(value);
    }
}
