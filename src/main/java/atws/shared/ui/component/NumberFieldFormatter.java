/*
 * Wheel component for numeric values where each wheel position is a count of steps: parsing
 * divides typed text by step, formatting multiplies a position by step, and optional min and max
 * bounds are converted to step units before the wheel items are built. Two sentinel positions,
 * Double.MAX_VALUE and Double.MIN_VALUE, format as blank or, when empty input is allowed, as the
 * none label. Static helpers move a price by one step and clamp the result.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;

import atws.shared.util.BaseUIUtil;

import control.PriceRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberFieldFormatter extends PriceWheelComponent {

    public final boolean allowEmpty;
    public double step;
    public DecimalFormat format;
    /**
     * Bounds in price units; null falls back to the rule's own min or max price.
     */
    public Double minValue;
    public Double maxValue;

    public NumberFieldFormatter(ViewGroup root, double _step) {
        this(root, _step, false);
    }

    public NumberFieldFormatter(ViewGroup root, double _step, boolean _allowEmpty) {
        super(root);
        this.step = _step;
        this.allowEmpty = _allowEmpty;
    }

    /**
     * With blockLimit set the value passes through unchanged; otherwise it is kept between 0
     * (zeroBased) or one step and Double.MAX_VALUE - step, so -0.3 with step 0.5 and zeroBased
     * false becomes 0.5.
     */
    public static double clampValue(double value, double step, boolean blockLimit, boolean zeroBased) {
        if (!blockLimit) {
            if (zeroBased) {
                value = Math.min(Double.MAX_VALUE - step, Math.max(value, 0.0));
            } else {
                value = Math.min(Double.MAX_VALUE - step, Math.max(value, step));
            }
        }
        return value;
    }

    public static double subtractClamped(double price, double step, boolean blockLimit, boolean zeroBased) {
        double newPrice = price - step;
        // A step that would go below zero is dropped when limits are not blocked; e.g. price 0.2
        // with step 0.5 keeps 0.2 before rounding and clamping.
        if (newPrice < 0.0 && !blockLimit) {
            newPrice = price;
        }
        newPrice = PriceIncrementRule.roundPrice(newPrice);
        return clampValue(newPrice, step, blockLimit, zeroBased);
    }

    /** The same with a whole step (a lot size). */
    public static double subtractClamped(double price, int step, boolean blockLimit, boolean zeroBased) {
        return subtractClamped(price, (double) step, blockLimit, zeroBased);
    }

    /** The same with a whole step (a lot size). */
    public static double addClamped(double price, int step, boolean blockLimit, boolean baseRoot) {
        return addClamped(price, (double) step, blockLimit, baseRoot);
    }

    public static double addClamped(double price, double step, boolean blockLimit, boolean baseRoot) {
        double newPrice = price + step;
        newPrice = PriceIncrementRule.roundPrice(newPrice);
        return clampValue(newPrice, step, blockLimit, baseRoot);
    }

    @Override
    public double parseValue(CharSequence sequence, double defaultValue) {
        // Double.MIN_VALUE marks an empty entry; formatPrice turns it back into the none label.
        if (allowEmpty && PriceRule.isNoneLabel(sequence)) {
            return Double.MIN_VALUE;
        }

        String valueStr = BaseUIUtil.stripBidiIfNeeded(sequence.toString()).trim();
        Double result = parseText(valueStr);
        // The division keeps the parsed value's scale and rounds half up: "1.25" with step 0.25
        // gives 5.00, i.e. 5 steps; unparseable text returns defaultValue.
        return result != null ? BigDecimal.valueOf(result).divide(BigDecimal.valueOf(step), RoundingMode.HALF_UP).doubleValue() : defaultValue;
    }

    public FormattedValueSource[] createLabels(PriceIncrementRule rule) {
        FormattedValueSource[] formatted = new FormattedValueSource[] {
                new FormattedValueSource( rule) {
                        @Override
                        public String formatValue(double value) {
                            return formatPrice(value);
                        }
                    }
                };
        return clampOffset(rule.getDisplayMode(), formatted);
    }

    /** The text of a wheel value (in step units) as a price. */
    public String formatValue(double value) {
        return formatPrice(value);
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    public String formatPrice(double value) {
        if (value == Double.MAX_VALUE) {
            return "";
        } else if (value == Double.MIN_VALUE) {
            return allowEmpty ? PriceRule.noneLabel : "";
        } else {
            // Positions are step counts: value 5 with step 0.25 becomes 1.25 before formatting;
            // without a DecimalFormat Double.toString is used.
            value = BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(getStep())).doubleValue();
            return format != null ? format.format(value) : Double.toString(value);
        }
    }

    public void setMaxValue(Double value) {
        this.maxValue = value;
    }

    public void setMinValue(Double value) {
        this.minValue = value;
    }

    public double getStep() {
        return step;
    }

    public void setStep(Double step) {
        this.step = step;
    }

    public Double parseText(String text) {
        return parseOrDefault(text, null, format);
    }

    /**
     * Any exception, including a failed parse, yields defaultValue; DecimalFormat.parse also
     * accepts text whose leading part is a number.
     */
    public static Double parseOrDefault(String text, Double defaultValue, DecimalFormat format) {
        try {
            return format != null ? format.parse(text).doubleValue() : Double.parseDouble(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public FormattedValueSource[] createWheelItems(PriceIncrementRule rule) {
        // Bounds are rounded to whole steps, e.g. minValue 1.0 with step 0.25 gives 4, and are set
        // on rule.copy() rather than on the passed rule.
        double min = minValue != null ? Math.round(minValue / step) : rule.getMinPrice();
        double max = maxValue != null ? Math.round(maxValue / step) : rule.getMaxPrice();
        return createLabels(rule.copy().setMinPrice(min).setMaxPrice(max));
    }
}
