/*
 * Order-entry price field for the trail stop amount, filled from the order data. It can be edited
 * by typing, by minus and plus steps, or in a price wheel dialog. The optional PriceRule formatter
 * drives parsing, formatting and stepping, and each step moves by the multiplier. Without a
 * formatter the field falls back to plain Double parsing and toString. The field is read-only when
 * the order is a trailing stop whose amount cannot be edited.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.xml.tags.AlertFieldIds;

import android.app.Activity;
import android.view.View;

import app.wheel.PriceWheelEditorDialog;

import atws.shared.ui.component.PriceArithmetic;
import atws.shared.util.BaseUIUtil;

import control.FractionalPrice;
import control.PriceRule;

import orders.LabeledInt;
import orders.OrderData;

import app.logging.StringUtils;

public class PriceOrderParamItem extends OrderEntryField {
    public PriceRule formatter;
    public Double multiplier;

    public PriceOrderParamItem(OrderEntryView host, OrderParamListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, host.getActivity(), null, host.findViewById(ViewIds.trailStopContainer), ViewIds.trailStopLabel, ViewIds.trailStopValue, ViewIds.trailStopMinus, ViewIds.trailStopPlus, ViewIds.trailStopMinusHolder, ViewIds.trailStopPlusHolder, listener);
        // One unit per step until setMultiplier changes it.
        multiplier = 1.;
    }

    @Override
    public void applyRecord(Object data) {
        // The expiration value is read as this field's value. A Double is used as it is; anything
        // else is parsed from its string form.
        Object value = ((OrderData) data).getExpiration();
        if(value instanceof Double) {
            setValue((Double) value);
        } else {
            setValue(parseValue(StringUtils.asString(value)));
        }
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.TRAIL_STOP_PRICE.getId();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.TRAIL_STOP_TYPE;
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double) value);
    }

    @Override
    public void setEditMode(boolean isPositive) {
        Double raw = (Double) getRawValue();
        // With no value yet, stepping starts from zero.
        if(raw == null) {
            raw = 0.;
        }

        FractionalPrice dNewAuxPx;
        if(isPositive) {
            dNewAuxPx = PriceArithmetic.increment(raw, formatter, multiplier, null);
        } else {
            dNewAuxPx = PriceArithmetic.decrement(raw, formatter, multiplier, null);
        }
        setValueAndNotify(dNewAuxPx.getValue());
    }

    @Override
    public int getMaxRange() {
        return ViewIds.trailStopRow;
    }

    @Override
    public void setRawText(String text) {
        // Typed text is parsed, then set with notification in one step.
        setValueAndNotify(parseValue(text));
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        setReadOnly(holder.isTrailStopOrder() && !holder.isTrailAmountEditable());
    }

    @Override
    public boolean isValidValue(Object value) {
        return isNullOrInvalid(((Double) value));
    }

    @Override
    public void openEditor(Activity activity, View valueContainer) {
        // Allows only one editor at a time: an existing dialog stops a second one from opening.
        if(getDialog() != null)
            return;

        Double rawValue = (Double) getRawValue();
        if(!isNullOrInvalid(rawValue) || rawValue == null) {
            rawValue = 0.;
        }
        // formatter is dereferenced here, so setFormatter must have run before the editor opens.
        FractionalPrice doublePrice = formatter.toPrice(rawValue);
        FractionalPrice multPrice = formatter.toPrice(multiplier);
        PriceWheelEditorDialog dialog = new PriceWheelEditorDialog(activity, formatter, doublePrice, multPrice
                , null, null, this, null, getDataHolder().getHost2().getContainerView(), valueContainer, false, getDataHolder(), true);
        setDialog(dialog);
    }

    @Override
    public Double parseValue(String value) {
        if(StringUtils.isEmpty(value))
            return null;
        value = value.trim();
        Double dAuxPx;

        // Without a formatter the text is read as a plain double. With one, text that parsePrice
        // cannot read gives 0.0. A NumberFormatException gives Double.MAX_VALUE: without a
        // formatter, "abc" returns Double.MAX_VALUE, while "  1.5 " returns 1.5.
        try {
            if(formatter == null) {
                dAuxPx = Double.parseDouble(value);
            } else {
                if(formatter.parsePrice(value) != null) {
                    dAuxPx = formatter.parsePrice(value).getValue();
                } else {
                    dAuxPx = (double) 0;
                }
            }
        } catch(NumberFormatException exception) {
            dAuxPx = Double.MAX_VALUE;
        }

        return dAuxPx;
    }

    public String formatDouble(Double value) {
        String v = "";
        if(formatter == null) {
            if(value != null)
                v = value.toString();
        } else {
            if(formatter.toPrice(value) != null)
                v = OrderUtils.formatPrice(value, formatter);
        }
        // Without a formatter, null gives empty text. In every case the result is wrapped for
        // bidirectional display.
        return BaseUIUtil.wrapWithBidi(v).toString();
    }

    public void setMultiplier(Double value) {
        multiplier = value;
    }

    public boolean isNullOrInvalid(Double value) {
        return value == null || OrderUtils.isNotMaxValue(value);
    }

    public void setFormatter(PriceRule formatter) {
        this.formatter = formatter;
    }

}
