/*
 * Presents prices as a virtually endless spinner of Integer.MAX_VALUE items spaced by tickSize,
 * and maps typed prices to positions. In normal mode the last position is 0 and prices grow toward
 * position 0; in fractional mode the middle position is 0. findPosition parses the text with the
 * price rule, picks the position and stores in remainder how far the value sits off the tick grid.
 * priceAt then shifts the non-zero items by that remainder, so the typed value is itself an item.
 */
package atws.shared.ui.editor;

import app.resources.LayoutIds;

import android.content.Context;
import android.text.InputType;

import atws.shared.util.BaseUIUtil;

import control.FractionalPrice;
import control.PriceRule;

import utils.CommonUtils2;

/**
 * Implementation of {@link android.widget.Adapter} for displaying price values from simple price editor.
 * The main responsibility of this adapter to display and retrieve price values in two mode:
 * normal mode and fractional mode.
 *
 * In fractional mode prices are listed around zero at the middle position,
 * positive prices above it and negative prices below it.
 */
public class PriceEditorAdapter extends AbstractSpinnerAdapter {
    public final PriceRule priceInfo;
    public double remainder = 0.0;
    public final int inputFlags;
    public final double tickSize;
    public final double tolerance;

    public PriceEditorAdapter(final Context context, final PriceRule priceInfo, final double tickSize_) {
        super(context, LayoutIds.SPINNER_ITEM);
        this.priceInfo = priceInfo;
        tickSize = tickSize_;

        int inputFlags;
        if (priceInfo.hasDigitsInLastPosition() || priceInfo.isFractionalRule()) {
            // With this tolerance every remainder is dropped, so a finite value snaps to the
            // nearest tick; these rules take text input.
            tolerance = Double.MAX_VALUE;
            inputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else {
            // Otherwise an offset below 5% of a tick counts as lying on the tick.
            tolerance = tickSize_ * 0.05;
            inputFlags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (priceInfo.isFractional()) {
            inputFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        this.inputFlags = inputFlags;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Double getItem(final int position) {
        return priceAt(position);
    }

    @Override
    public CharSequence getItemText(final int position) {
        return BaseUIUtil.toDisplayText(priceInfo.toPrice(priceAt(position)).toString());
    }

    public final double priceAt(int position) {
        int multiplier = 1;
        int count = getCount();
        int distance;

        if (priceInfo.isFractional()) {
            // Middle position of the list; larger positions hold negative prices.
            int priceOffset = (count - 1)/ 2;
            distance = Math.abs(position - priceOffset);
            multiplier = position > priceOffset ? -1 : 1;
        } else {
            distance = count - 1 - position;
        }
        if (remainder > 0) {
            if (distance == 0) {
                return 0.0;
            } else {
                // Example: tick 0.25, remainder 0.1: distance 1 gives 0.1, and distance 5 gives
                // 0.1 + 1.0 = 1.1.
                return multiplier * (remainder + (tickSize * (distance - 1)));
            }
        }
        return multiplier * (tickSize * distance);
    }

    @Override
    public int getInputType() {
        return inputFlags;
    }

    @Override
    public int findPosition(CharSequence value) {
        FractionalPrice price = priceInfo.parse(BaseUIUtil.normalizeInput(value.toString()));
        if (price == null) {
            return -1;
        }
        double dVal = price.getValue();
        // Nearest whole number of ticks, rounded half up; a value too large for an int saturates
        // at Integer.MAX_VALUE.
        int quot = (int) (Math.floor( Math.abs(dVal) / tickSize + 0.5) );
        int maxNegative =  (getCount() - 1) / 2;
        int maxPossible = getCount() / 2;
        // Fractional values beyond the half of the list on their side are clamped to its end.
        if (priceInfo.isFractional() && ( (quot > maxNegative && (dVal > 0)) || (quot > maxPossible && (dVal < 0)))) {
            quot = dVal < 0 ? maxPossible : maxNegative;
        } else if (quot == Integer.MAX_VALUE) {
            remainder = 0.0;
            quot = quot - 1;
            CommonUtils2.logError("Value at Price Editor Adapter : " + dVal + " >= Integer.MAX_VALUE * " + tickSize);
        } else {
            // Example: tick 0.25, typed 1.1: quot is 4 and remainder 0.1, so quot becomes 5. Typed
            // 0.95: quot is 4 and the remainder -0.05 becomes 0.2, so priceAt at distance 4 gives
            // 0.2 + 0.75 = 0.95.
            remainder = Math.abs(dVal) - (quot * tickSize);
            if (Math.abs(remainder) < tolerance) {
                remainder = 0.0;
            } else {
                if (remainder > 0.0) {
                    quot += 1;
                } else {
                    remainder += tickSize;
                }
            }
        }
        int priceOffset;
        if (priceInfo.isFractional()) {
            priceOffset = (getCount() - 1)/2;
            if (dVal < 0) {
                quot  = priceOffset + quot;
            } else {
                quot = priceOffset  - quot;
            }
        } else {
            priceOffset = (getCount() - 1);
            quot = priceOffset - quot;
        }
        return quot;
    }
}
