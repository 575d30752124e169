/*
 * Lists every integer from maxValue down to minValue as spinner items, with position 0 the
 * largest, and turns a typed integer into its position.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Simple adapter for displaying integers in specified range
 */
public class IntegerRangeAdapter extends AbstractSpinnerAdapter {

    public final int minValue;
    public final int maxValue;

    public IntegerRangeAdapter(final Context context, int minValue_, int maxValue_) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        minValue = minValue_;
        maxValue = maxValue_;
    }

    @Override
    public int getCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public Object getItem(final int position) {
        return valueAt(position);
    }

    public int valueAt(int position) {
        // Example: min 1, max 5: the count is 5, so position 0 is 5 and position 4 is 1.
        return minValue + getCount() - 1 - position;
    }

    @Override
    public CharSequence getItemText(final int position) {
        return BaseUIUtil.toDisplayText(Integer.toString(valueAt(position)));
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int findPosition(final CharSequence value) {
        String strVal = BaseUIUtil.normalizeInput(value.toString());
        int spinnerIndex = -1;

        try {
            // Out-of-range input is clamped to the nearest end instead of rejected: with 1..5,
            // typing 9 gives 0 and typing -3 gives 4. Only unparsable text returns -1.
            return Math.min(Math.max(minValue + getCount() - 1 - Integer.parseInt(strVal), 0), getCount() - 1);
        } catch (final NumberFormatException nfe) {
            CommonUtils2.logError("Value at Integer Editor : " + nfe.getMessage());
        }
        return spinnerIndex;
    }
}
