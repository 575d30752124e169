/*
 * Supplies a spinner editor with a descending list of amounts: row 0 is the maximum, later rows
 * fall by one step, and a value typed off the step grid gets its own extra row. findPosition must
 * run before a selection is drawn, because it sets remainder, extraRow and selectedIndex, which
 * valueAt, getCount and getView then read. getItemText formats each row value and tints it with
 * the warning color when it exceeds the optional limit.
 */
package app.currency;

import resources.StringResources;
import app.logging.StringUtils;

import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.TextColorSpan;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * Adapter of a list of amounts counting down from the maximum value by a fixed step.
 */
public class AmountStepAdapter extends BaseAdapter implements TwsSpinnerEditor.SpinnerAdapter2 {

    /**
     * Both colors are read once, when the class loads, and serve as the unselected and selected
     * row backgrounds in AmountItemHolder.bind.
     */
    public final static int transparentBlackColor = StringResources.getColor(R.color.transparent_black);
    public final static int semiTransparentGrayColor = StringResources.getColor(R.color.semi_transparent_gray);

    public final int scale;
    public final double minValue;
    public final double maxValue;
    public final double step;
    public final int layoutRes;
    public final NumberFormat formatter;
    public Double limit;

    public final LayoutInflater inflater;
    public int warningColor;

    /**
     * Shift that puts rows below the top on multiples of step when maxValue itself is not one; for
     * maxValue 1050 and step 100 it is 50, so row 1 is 1050 + 50 - 100 = 1000.
     */
    public double offset;

    /** Possible fraction that we have to subtract from the counter to be divisible by the step. */
    public double remainder = 0;

    /** Whether an extra row is shown for a value that is not aligned to the step. */
    public boolean extraRow = false;

    /** Fixed row height; -3 keeps the inflated height. */
    public int fixedHeight = -3;

    /**
     * Row to highlight; it stays 0, the maximum row, until findPosition sets it.
     */
    public int selectedIndex;


    public AmountStepAdapter(Context context, double step, Double maxValue, Double limit) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = R.layout.currency_amount_adapter_item;
        formatter = NumberUtils.DEFAULT_FORMAT;
        this.step = step;

        this.scale = 0;

        // Without a maximum the list is sized to about 2_147_483_645 steps; the int literal is
        // multiplied by a double, so the product does not overflow int.
        this.maxValue = maxValue != null ? maxValue : 2_147_483_645 * step;
        this.minValue = 0;

        // When maxValue is already a multiple of step the difference equals step and is reset to
        // 0, e.g. maxValue 1000 with step 100 gives 100 - 0 = 100, then 0.
        offset = step - roundTo(this.maxValue % step, 0);
        if (Math.abs(offset) == step) {
            offset = 0;
        }

        this.limit = limit;
        warningColor = BaseUIUtil.getThemeColor(context, R.attr.colorWarning);
    }

    /** Provide selected value into adapter and receive its index in the list. */
    @Override
    public int findPosition(CharSequence text) {
        try {
            // Empty text and any value below 0.01 are treated as 0.01, the same floor valueAt
            // applies.
            final double value = StringUtils.isNotEmpty(text)
                        ? Math.max(formatter.parse(text.toString()).doubleValue(), 0.01) : 0.01;

            if (value > maxValue || value < minValue) {
                return -1;
            }

            // Rounded to whole units because scale is 0; with step 100 a value of 750 leaves 50.
            remainder = roundTo(value % step, scale);
            if (Math.abs(remainder) == step) {
                remainder = 0;
            }

            // An extra row is needed only for an interior value off the step grid; the ends and
            // zero already have rows, so their remainder is dropped.
            extraRow = (value != maxValue && value != minValue && value != 0) && remainder != 0;
            if (!extraRow) {
                remainder = 0;
            }

            // Counts steps down from the top: maxValue 1050, offset 50, value 750, remainder 50
            // gives (750 - 50 - 1050 - 50) / -100 = 4, and valueAt(4) rebuilds 1100 - 400 + 50 =
            // 750.
            selectedIndex = value == maxValue ? 0 :
                    (int)roundTo((value - remainder - maxValue - offset) / -step, 0);

            return selectedIndex;
        } catch (ParseException e) {
            CommonUtils2.logError("Value at Double Editor : " + e.getMessage());
            return -1;
        }
    }

    /** Adapter item value at selector position (except of top label). */
    public final Double valueAt(int position) {
        double newValue;
        // The top row is the exact maximum even when it is off the step grid.
        if (position == 0) {
            newValue = maxValue;
        } else if (position == selectedIndex) {
            newValue = maxValue
                    + offset
                    - (position * step)
                    + remainder;
            newValue = roundTo(newValue, scale);
        } else if (position > selectedIndex && extraRow) {
            newValue = maxValue
                    + offset
                    - ((position - 1) * step);
            newValue = roundTo(newValue, scale);
        } else {
            newValue = maxValue
                    + offset
                    - (position * step);
            newValue = roundTo(newValue, scale);
        }
        // The 0.01 floor keeps every row positive, also when the last steps reach zero or below.
        return Math.max(newValue, 0.01);
    }

    @Override
    public int getCount() {
        // A partial step counts as a row: maxValue 1050 and step 100 give ceil(10.5) = 11 rows,
        // 1050 down to 100.
        int result = (int)Math.ceil((maxValue - minValue) / step);

        return extraRow ? result + 1 : result;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public Object getItem(int position)
    {
        return valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setLimit(Double limit) {
        this.limit = limit;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AmountItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            // -3 marks the inflated height as kept; any other value overrides it, and only when a
            // row is first inflated.
            if (fixedHeight != -3) {
                convertView.getLayoutParams().height = fixedHeight;
            }
            holder = new AmountItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AmountItemHolder)convertView.getTag();
        }
        boolean highlight = position == selectedIndex;
        holder.bind(getItemText(position), highlight);
        return convertView;
    }

    @Override
    public CharSequence getItemText(int position) {
        Double currentVal = valueAt(position);
        String text = formatter.format(currentVal);

        // Values above the limit are tinted across their whole text; with no limit nothing is
        // tinted, and setLimit redraws rows so tints follow a new limit.
        if (limit != null && currentVal > limit) {
            SpannableString warningString = new SpannableString(text);
            warningString.setSpan(new TextColorSpan(warningColor), 0, text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return warningString;
        } else {
            return text;
        }
    }

    public final double roundTo(double value, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        // BigDecimal(double) takes the exact binary value of the double before rounding HALF_UP; a
        // negative scale is rejected above.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static int getTransparentBlackColor()
    {
        return transparentBlackColor;
    }

    public static int getSemiTransparentGrayColor()
    {
        return semiTransparentGrayColor;
    }

    public class AmountItemHolder {
        public final View root;
        public final TextView titleView;

        public AmountItemHolder(View view) {
            root = view;
            titleView = root.findViewById(R.id.title);
            // The balance view of the item layout is hidden, so only the amount title shows.
            root.findViewById(R.id.balance).setVisibility(View.GONE);
        }

        public void bind(CharSequence text, boolean isSelected) {
            titleView.setText(text);
            root.setBackgroundColor(isSelected ? getSemiTransparentGrayColor() : getTransparentBlackColor());
        }
    }

}
