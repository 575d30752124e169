/*
 * Base order entry field for Double prices. One DecimalFormat serves display, parsing and the
 * wheel; it uses floor rounding, at least one integer and two fraction digits, and no grouping.
 * One PriceIncrementRule is reconfigured from the price step each time the step buttons or the
 * wheel need it. Step edits may take a rounded step from that rule, round the value to the lot
 * size, and add or subtract the step within limits. openEditor hands the rule to a
 * DecimalWheelDialog and shows it shortly after storing it.
 */
package app.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryField;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.NumberFieldFormatter;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.LabeledInt;
import orders.OrderRulesResponse;

import app.resources.ViewIds;

import utils.NumberUtils;

/**
 * Base class for all fields showing editable price/aux price/stop price ...
 */
public abstract class PriceEditorField extends OrderEntryField {

    public static final Double ZERO = 0.0;

    /**
     * Default step; configureWheel reads it on every call, so setPriceStep takes effect at the
     * next step edit or wheel opening.
     */
    public Double priceStep = 0.01;

    public boolean isValidPrice(Double price) {
        return OrderUtils.isNotMaxValue(price);
    }

    public PriceEditorField(ViewGroup container, OrderEntryDataHolder orderEntryDataHolder, Activity activity,
                            ArrayList<Object> arrayList, View view, int viewResourceId, int viewResourceId1,
                            int labelResourceId, int iconResourceId, int layoutResourceId,
                            int nextFocusDownResourceId, OrderParamItem.OrderParamListener listener)
    {
        super(orderEntryDataHolder, activity, arrayList, view, viewResourceId, viewResourceId1, labelResourceId, iconResourceId,
                layoutResourceId, nextFocusDownResourceId, listener);

        this.container = container;

        // With these settings 0.5 formats as "0.50" and 1234.5 as "1234.50"; digits beyond the
        // maximum are cut toward negative infinity.
        formatter.setRoundingMode(RoundingMode.FLOOR);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
        EditText tv = getEditTextView();
        // The input type is set only when the field has an edit text view.
        if (tv != null) {
            setInputType(tv);
        }
        wheelState = new PriceIncrementRule(ZERO, priceStep);
    }

    public Integer getFractionDigitsOverride() {
        return null;
    }

    public void setInputType(EditText tv) {
        tv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public PriceIncrementRule getWheelState() {
        return wheelState;
    }

    @Override
    public void applyRecord(Object aRecord) {
        // no-op
    }

    @Override
    public String formatValue(Object value) {
        return formatValueString(value);
    }

    /** The value's text as the field shows it; subclasses with their own format override this. */
    public String formatValueString(Object value) {
        return formatDouble((Double) value);
    }

    /** The value's plain text in the field's format (formatDouble unless a subclass formats by its rules). */
    public String formatValueText(Double value) {
        return formatDouble(value);
    }

    public String formatValueText3(Object value) {
        return formatValueText((Double) value);
    }

    @Override
    public void setEditMode(boolean isUp) {
        Double value = (Double) getValue();
        if (value == null) {
            value = ZERO;
        }

        // The plain price step is used unless the rule works with steps; in that case the rule is
        // rebuilt around the value and gives a rounded step for the direction.
        Double step = priceStep;
        final PriceIncrementRule wheelState = configureWheel(value);
        if (wheelState.usesSteps()) {
            wheelState.setStartValue(value).setIncrement(priceStep);
            wheelState.rebuildLevels();
            step = wheelState.getRoundedStep(value, isUp);
        }

        // The value is first rounded by OrderUtils.roundToLotSize with the step and direction. It
        // is then moved by one step through the clamped add or subtract, which gets the field's
        // fraction and whole-step flags.
        value = Double.valueOf(OrderUtils.roundToLotSize(value, step, isUp));
        value = isUp ?
                NumberFieldFormatter.addClamped(value, step, allowsFraction(), isWholeStepEnabled()) :
                NumberFieldFormatter.subtractClamped(value, step, allowsFraction(), isWholeStepEnabled());

        setValueAndNotify(value);
    }

    public boolean allowsNegative() {
        return false;
    }

    public boolean allowsFraction() {
        return true;
    }

    public boolean isWholeStepEnabled() {
        return true;
    }

    /** The wheel steps by ranges rather than by the plain increment (by default when negatives are allowed). */
    public boolean isBelowMinimum() {
        return allowsNegative();
    }

    /** The order type the field stands for when none is chosen. */
    public LabeledInt getDefaultType() {
        return getFieldSpec();
    }

    /** The layout of the field's row; 0 when the field is bound to a row of its host's layout. */
    public int getLayoutId() {
        return 0;
    }

    @Override
    public int getMaxRange() {
        return ViewIds.price_range;
    }

    @Override
    public void setRawText(String text) {
        Double value = (Double) getValue();
        // The current value, or priceStep when none is set, is the default handed to
        // parseOrDefault.
        value = NumberFieldFormatter.parseOrDefault(text, (value == null ? priceStep : value), null);

        setValueAndNotify(value);
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValidPrice((Double) value);
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return orderRules3;
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        orderRules3 = rules;
    }

    /**
     * Open wheel editor dialog.
     */
    @Override
    public void openEditor(final Activity activity, final View anchor) {
        // A dialog stored earlier, including one still waiting for its delayed show, stops a
        // second from opening.
        if (getDialog() != null) {
            return;
        }

        final DecimalWheelDialog.DecimalValueListener listener = new DecimalWheelDialog.DecimalValueListener() {
            @Override
            public void onValueSet(DialogInterface dlg, Double price) {
                dlg.dismiss();
                setValueAndNotify(price);
            }
        };

        Double price = (Double) getRawValue();
        Intent wheelInfo = new Intent();
        final PriceIncrementRule wheelState = configureWheel(price);
        wheelInfo.putExtra("atws.activity.wheeleditor.init_info", wheelState);

        // This wrapper dismisses the dialog and forwards the price to the decimal listener, which
        // dismisses again and stores it.
        final Dialog dialog = createDialog(activity, wheelInfo, new WheelEditorDialog.OnWheelValueListener() {
            @Override
            public void onValueSet(DialogInterface dlg, Double price) {
                dlg.dismiss();
                listener.onValueSet(dlg, price == null ? null : price);
            }
        }, container, anchor);

        // show the dialog after a short delay
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 110L);

        setDialog(dialog);
    }

    public WheelEditorDialog createDialog(Activity activity, Intent wheelInfo,
                                           WheelEditorDialog.OnWheelValueListener listener, ViewGroup container, View anchor)
    {
        // Uses the field's own container; openEditor passes the same one as the parameter.
        return new DecimalWheelDialog(activity, wheelInfo, listener, this.container, anchor) {
            @Override
            public void initWheel(ViewGroup wc) {
                // initWheel runs inside the dialog's base constructor, but this field is fully
                // built by then, so its step and formatter are available. The wheel shares the
                // formatter and spans 0 to Double.MAX_VALUE.
                final NumberFieldFormatter wheel = new NumberFieldFormatter(wc, PriceEditorField.this.priceStep.doubleValue());
                wheel.setFormat(PriceEditorField.this.formatter);
                wheel.setMinValue(0d);
                wheel.setMaxValue(Double.MAX_VALUE);
                setWheelComponent(wheel);
            }
        };
    }

    public int getExtraDigits() {
        return 0;
    }

    /**
     * Every call reconfigures and returns the one rule object the field owns, so callers share it.
     */
    public PriceIncrementRule configureWheel(final Double value) {
        // The lowest wheel price is one step. Range steps are used only when the field is below
        // its minimum step.
        final PriceIncrementRule wheelState = this.wheelState.setStartValue(value)
                .setIncrement(priceStep)
                .setMinPrice(priceStep);
        // Range steps follow isBelowMinimum, which by default means negative prices are allowed;
        // decimals and rule id come from the two override hooks, 0 and null by default.
        wheelState.setUseRangeSteps(isBelowMinimum());
        wheelState.setDecimals(getExtraDigits());
        wheelState.setRuleId(getFractionDigitsOverride());

        return wheelState;
    }

    @Override
    public Double parseValue(String text) {
        try {
            // Text is trimmed, stripped of bidi marks and normalized before parsing.
            // DecimalFormat.parse reads the leading number and ignores what follows it, and text
            // with no number gives ZERO rather than null.
            text = NumberUtils.normalizeNumber(BaseUIUtil.stripBidiIfNeeded(StringUtils.notNull(text).trim()));
            return formatter.parse(text).doubleValue();
        } catch (NumberFormatException anfe) {
        } catch (ParseException pe) {
        }
        return ZERO;
    }

    public DecimalFormat getDecimalFormatter() {
        return formatter;
    }

    public String formatDouble(Double value) {
        // Null shows as empty text; other values use the shared formatter and are wrapped for
        // bidirectional display.
        return value == null ? "" : BaseUIUtil.wrapWithBidi(formatter.format(value)).toString();
    }

    public Double getPriceStepValue() {
        return priceStep;
    }

    public void setPriceStep(Double priceStep) {
        this.priceStep = priceStep;
    }

    public OrderRulesResponse orderRules3;

    public final ViewGroup container;

    public final PriceIncrementRule wheelState;
    /**
     * Given to each wheel through setFormat, so changes to it affect the field and its wheel
     * alike.
     */
    public DecimalFormat formatter = NumberUtils.newDecimalFormat();
}
