/*
 * Lists numbers from maxValue at the top down to minValue at the bottom, one step apart, as
 * spinner items, and maps a typed number back to a position. The constructor fixes the item count
 * and the offset that aligns the inner items to multiples of step. findPosition then sets
 * remainder, extraItemShown and selectedIndex, which valueAt and getCount read, so a typed value
 * between steps appears as its own item.
 */
package atws.shared.ui.editor;

import app.resources.LayoutIds;

import android.content.Context;
import android.text.InputType;

import atws.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * implementation of {@link android.widget.Adapter} to handle values in given range with given step.
 * Values are listed in descending order. A value that does not fall on a step is shown as an extra item.
 */
public class DoubleRangeAdapter extends AbstractSpinnerAdapter {

    public final int fractionDigits;
    public double minValue;
    public double maxValue;
    public final double step;
    /**
     * Shift added to maxValue so the inner items land on multiples of step; it is 0 when maxValue
     * already does.
     */
    public double offset;

    public int count;

    public double remainder = 0;
    public boolean extraItemShown = false;

    public int selectedIndex;

    public final DecimalFormat formatter = NumberUtils.createDecimalFormat("0");

    public DoubleRangeAdapter(
            final Context context,
            final double minValue_,
            final double maxValue_,
            final double step_,
            final int fractionDigits_) {
        super(context, LayoutIds.SPINNER_ITEM);

        formatter.setMaximumFractionDigits(fractionDigits_);

        minValue = minValue_;
        maxValue = maxValue_;
        step = step_;
        fractionDigits = fractionDigits_;
        count = computeCount();
        // A range too wide for an int count is replaced by -k*step..k*step with k =
        // (Integer.MAX_VALUE - 1) / 2, and the count is taken again.
        if (count == Integer.MAX_VALUE) {
            maxValue = ((count - 1) / 2) * step;
            minValue = -(count - 1) / 2 * step;
            count = computeCount();
        }
        // Example: maxValue 2.3, step 0.5, one digit: 2.3 % 0.5 is 0.3, so offset is 0.2 and item
        // 1 is 2.3 + 0.2 - 0.5 = 2.0. A zero remainder gives an offset equal to step, which is
        // reset to 0.
        offset = step - roundTo(maxValue % step, fractionDigits);
        if (Math.abs(offset) == step) {
            offset = 0.0;
        }
    }


    @Override
    public int getCount() {
        // The extra item for an off-step value adds one row, unless the count is already capped.
        if (extraItemShown && count < Integer.MAX_VALUE) {
            return count + 1;
        } else {
            return count;
        }
    }

    @Override
    public Object getItem(final int position) {
        return valueAt(position);
    }

    private Double valueAt(int position) {
        if (position == 0) {
            return maxValue;
        }
        if (position == getCount() - 1) {
            return minValue;
        }
        // Example: max 2, min -1, step 0.5, typed 1.2: remainder is 0.2 and selectedIndex is 2, so
        // item 2 is 2 - 1.0 + 0.2 = 1.2, and later items are read one step back (item 3 is 1.0).
        if (position == selectedIndex) {
            return roundTo(maxValue + offset - step * position + remainder, fractionDigits);
        } else if (position > selectedIndex && extraItemShown) {
            return roundTo(maxValue + offset - step * (position - 1), fractionDigits);
        } else {
            return roundTo(maxValue + offset - step * position, fractionDigits);
        }
    }

    @Override
    public CharSequence getItemText(final int position) {
        return BaseUIUtil.toDisplayText(formatter.format(valueAt(position)));
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public int findPosition(final CharSequence value) {
        try {
            double dValue = Double.parseDouble(BaseUIUtil.normalizeInput(value.toString()));
            if (dValue > maxValue || dValue < minValue) {
                return -1;
            }

            // Kept non-negative for negative input: -0.3 with step 0.5 gives 0.2.
            remainder = roundTo(((dValue % step) + step) % step, fractionDigits);
            if (Math.abs(remainder) == step) {
                remainder = 0.0;
            }

            extraItemShown = !((dValue == maxValue) || (dValue == minValue) || (dValue == 0.0) || (remainder == 0.0));
            if (!extraItemShown) {
                remainder = 0.0;
            }
            // Counts whole steps down from the top, after taking off the remainder; the bottom
            // value is pinned to the last base item.
            selectedIndex = (dValue == minValue) ? count - 1 : (int) roundTo((dValue - remainder - maxValue - offset) / -step, 0);
            return selectedIndex;
        } catch (NumberFormatException e) {
            CommonUtils2.logError("Value at Double Editor : " + e.getMessage());
        }
        return -1;
    }

    private double roundTo(double value, int fractionDigits) {
        if (fractionDigits < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(double) takes the exact binary value, which is then rounded half up;
        // negative digit counts throw.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(fractionDigits, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public int computeCount() {
        return (int) Math.min(Math.ceil(maxValue / step) + Math.ceil(-minValue / step) + 1., Integer.MAX_VALUE);
    }
}
