/*
 * Numeric spinner adapter that shows multiples of step, from the largest value down to 0 or step.
 * findPosition parses typed text and records a remainder and offset, so a value that is not a
 * multiple can be inserted into the sequence. valueForPosition reads back that shared state. The
 * list therefore depends on the last text that findPosition parsed.
 */
package atws.shared.ui.editor;

import app.resources.LayoutIds;

import android.content.Context;
import android.text.InputType;

import utils.CommonUtils2;

// This adapter is presenting multiples of {@code step}, largest first.
public class QuantityAdapter extends AbstractSpinnerAdapter {

    public enum Mode {
        NORMAL,
        RELATIVE
    }

    public final Mode mode = Mode.NORMAL;
    /**
     * Holds 0 when zero is allowed and 1 when it is not. It is used as an offset on every index.
     */
    public final int zeroBased;
    public int remainder = 0;

    public final int step;
    /**
     * Inverted index at which the remainder value is inserted. findPosition sets it.
     */
    public int offset;
    public final int count;


    /**
     * step must be positive, because zero would throw ArithmeticException in the count division.
     */
    public QuantityAdapter(Context context, boolean zeroBased, int step) {
        super(context, LayoutIds.quantitySpinnerItem);
        this.zeroBased = zeroBased ? 0 : 1;
        this.step = step;
        count = (Integer.MAX_VALUE - 1) / step + 1;
    }


    @Override
    public CharSequence getItemText(int position) {
        return Integer.toString(valueForPosition(position));
    }

    private int valueForPosition(int position) {
        // Inverts the position so that position 0 is the largest value. Example with step 100,
        // zero-based, after findPosition("250") so that remainder is 50 and offset is 3: inverted
        // indices 2, 3 and 4 give 200, 250 and 300.
        int positionInv = getCount() - 1 - position;
        if (mode == Mode.NORMAL) {
            if (remainder == 0 || positionInv < offset) {
                return (positionInv + zeroBased) * step;
            }
            // At the offset the inserted value is produced. Every higher index is shifted down by
            // one step to make room for it.
            if (positionInv == offset) {
                return remainder + (positionInv - 1 + zeroBased) * step;
            } else {
                return (positionInv - 1 + zeroBased) * step;
            }
        }
        if (mode == Mode.RELATIVE) {
            if (remainder == 0) {
                return (positionInv + zeroBased) * step;
            }
            if (positionInv + zeroBased == 0) {
                return 0;
            }
            return remainder + (positionInv - 1 + zeroBased) * step;
        }
        CommonUtils2.logError("Unsupported mode = " + mode + "in QuantityAdapter");
        return -1;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public Object getItem(int position) {
        return valueForPosition(position);
    }

    @Override
    public int findPosition(CharSequence itemText) {
        try {
            // Parsing through Double accepts "2.7" and truncates it to 2.
            int value = Double.valueOf(Double.parseDouble(itemText.toString())).intValue();
            if (value - zeroBased < 0) {
                if (zeroBased == 0) {
                    CommonUtils2.logError("QuantityAdapter handles 0 and positive integers, not " + value);
                } else {
                    CommonUtils2.logError("QuantityAdapter handles positive integers, not " + value);
                }
                return -1;
            } else {
                // Example with step 100 and zero-based: 250 gives remainder 50 and quotient 2, so
                // offset becomes 3. The returned position is count - 4, and valueForPosition maps
                // it back to 250.
                remainder = value % step;
                value = value / step;
                if (remainder > 0) {
                    offset = value + 1;
                } else {
                    offset = value;
                }
                // When zero is excluded, value step maps to inverted index 0. With step 1, 5 gives
                // offset 4.
                offset = offset - zeroBased;
            }
            return getCount() - 1 - offset;
        } catch (NumberFormatException e) {
            CommonUtils2.logError("Value for QuantityAdapter : " + e.getMessage());
            return -1;
        }
    }
}
