/*
 * Describes the prices a value can step through: an optional run of small fixed levels, each with
 * its own step, followed by an even grid that starts at minPrice and advances by increment.
 * rebuildLevels fills the parallel levels and stepSizes lists from buildDecimalSteps and
 * buildSteps. getLevelPrice and getLevelIndex map between level indexes and prices across both
 * parts, while getStepForPrice and getRoundedStep choose the step near a price. Only rebuildLevels
 * fills the lists, so changing decimals, useRangeSteps or increment leaves them stale until it
 * runs again.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

public class PriceIncrementRule implements Parcelable, WheelAdapterLogicHolder {

    public double minPrice = 0;
    public double increment;
    public double maxPrice;
    public int displayMode;
    public boolean useRangeSteps;
    public int decimals;

    /**
     * Parallel to stepSizes: entry i of stepSizes is the step used at price levels[i]. Both lists
     * hold boxed Doubles, which indexOf compares by exact equality.
     */
    public final List levels = new ArrayList();
    public final List stepSizes = new ArrayList();
    public Double startValue;
    public Integer ruleId;

    /**
     * Reads fields in the exact order writeToParcel writes them; levels, stepSizes and ruleId are
     * not carried, and a null startValue arrives as 0.0.
     */
    public PriceIncrementRule(Parcel source) {
        startValue = source.readDouble();
        maxPrice = source.readDouble();
        minPrice = source.readDouble();
        increment = source.readDouble();
        displayMode = source.readInt();
        useRangeSteps = source.readInt() == 1;
        decimals = source.readInt();
    }

    public static final Creator<PriceIncrementRule> CREATOR = new Creator<PriceIncrementRule>() {
        @Override
        public PriceIncrementRule createFromParcel(Parcel source) {
            return new PriceIncrementRule( source );
        }

        @Override
        public PriceIncrementRule[] newArray(int size) {
            return new PriceIncrementRule[size];
        }
    };

    public List buildSteps(double increment) {
        List r = new ArrayList();
        // Increment 25 gives 2.5, which is fractional, so a single range from 1 to 11 by 1 is
        // built. Increment 50 gives 5, so the ranges are 1 to 10 by 1 and 10 to 50 by 10. An
        // increment of 1 or less builds no ranges.
        boolean useTwo = isFractional(increment / 10);
        if (increment > 1) {
            r.add(new Pair(new Range((double) 1, useTwo ? (double) 11 : 10), (double) 1));
        }
        if (!useTwo && increment > 1) {
            r.add(new Pair(new Range((double) 10, increment), (double) 10));
        }
        return r;
    }

    public static List buildDecimalSteps(int decimals) {
        List r = new ArrayList();
        // Decimals 2 gives 0.01 and both ranges (0.01 to 0.1 by 0.01, then 0.1 to 1 by 0.1);
        // decimals 1 adds only the tenths range; decimals 0 adds none.
        double minIncrement = 1 / Math.pow(10, decimals);
        if (minIncrement <= 0.01) { r.add( new Pair( new Range( 0.01, 0.1 ), 0.01 ) ); }
        if (minIncrement <= 0.1)  { r.add( new Pair( new Range( 0.1,  1.0 ), 0.1  ) ); }
        return r;
    }

    public static boolean isFractional(Double value) {
        // Values for which CommonUtils2.isNullOrZeroOrMax holds count as whole.
        return !CommonUtils2.isNullOrZeroOrMax(value) && Math.floor(value) != Math.ceil(value);
    }

    public static boolean hasFraction(double value) {
        return isFractional(value);
    }

    public PriceIncrementRule(Double aStartValue, double aIncrement) {
        setStartValue(aStartValue);
        setIncrement(aIncrement);
        // Built this way, the grid starts at the increment and its only upper bound is
        // Double.MAX_VALUE.
        setMinPrice(aIncrement);
        setMaxPrice(Double.MAX_VALUE);
    }

    public PriceIncrementRule setUseRangeSteps(boolean useRangeSteps) {
        this.useRangeSteps = useRangeSteps;
        return this;
    }

    /**
     * Rounds to 4 decimal places to drop binary drift, so 0.7 + 0.1 = 0.7999999999999999 becomes
     * 0.8; whole numbers pass through unchanged.
     */
    public static double roundPrice(double value) {
        return isFractional(value)
                ? BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue()
                : value;
    }

    public int countLevels() {
        // Counts grid positions plus fixed levels: min 50, max 500 and increment 50 give 10 grid
        // positions. With the default max of Double.MAX_VALUE the result exceeds the int range,
        // and the cast yields Integer.MAX_VALUE. An increment of 0 is treated as 1 here.
        return (int)(Math.abs((maxPrice - minPrice) / (increment == 0 ? 1 : increment) + 1) + levels.size());
    }

    public int getDisplayLength() {
        return Math.max(Double.toString(maxPrice).length(), Double.toString(minPrice).length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies only the scalar settings; the copy's levels and stepSizes start empty, and its ruleId
     * stays null until set.
     */
    public PriceIncrementRule(PriceIncrementRule source) {
        this.startValue = source.startValue;
        this.maxPrice = source.maxPrice;
        this.minPrice = source.minPrice;
        this.increment = source.increment;
        this.displayMode = source.displayMode;
        this.useRangeSteps = source.useRangeSteps;
        this.decimals = source.decimals;
    }

    public PriceIncrementRule copy() {
        return new PriceIncrementRule( this );
    }

    public PriceIncrementRule setDecimals(int decimals) {
        this.decimals = decimals;
        return this;
    }

    public double getStepForPrice(double p) {
        if (CommonUtils2.isCollectionEmpty(levels)) {
            return getIncrement();
        } else {
            int index = levels.indexOf(p);
            // A fractional price above 1 falls back to its nearest whole level, so 3.6 looks up
            // 4.0.
            if (index == -1 && p > 1 && isFractional(p)) {
                index = levels.indexOf((double) Math.round(p));
            }
            if (index == -1 && p < 1) {
                double original = p;
                // Truncates to tenths, so 0.37 becomes 0.3 after rounding; below 0.1 it truncates
                // to hundredths instead, so 0.057 becomes 0.05. p keeps the truncated value for
                // the checks below.
                p = (int) (p / 0.1) * 0.1;
                p = roundPrice(p);
                if (p == 0) {
                    p = (int) (original / 0.01) * 0.01;
                    p = roundPrice(p);
                }
                if (p>0) {
                    index = levels.indexOf(p);
                }
            }
            if (index != -1) {
                return (double) stepSizes.get(index);
            } else {
                double increment = getIncrement();
                boolean useTwo = isFractional(increment / 10);
                // A price under the increment maps to its tens level when steps of ten exist, so
                // 37 with increment 50 looks up 30 and returns 10.
                if ( p < increment && !useTwo) {
                    index = levels.indexOf( (Math.floor(p / 10) * 10) );
                    if (index != -1) {
                        return (double) stepSizes.get(index);
                    }
                }
            }
            // p may already be truncated here, so 0.004 also reaches this check as 0.
            if (CommonUtils2.isZero(p) && !OrderRulesResponse.isOffMultiple(1, ruleId)) {
                return 1;
            }
            return getIncrement();
        }

    }

    public double getRoundedStep(double value, boolean allowFractions) {
        // A fractional value is looked up by its floor, so 10.5 uses the step for 10.
        double step = getStepForPrice(isFractional(value) ? Math.floor(value) : value);

        if (CommonUtils2.isCollectionEmpty(levels) || allowFractions) {
            return step;
        }

        // At the increment itself the last level's step applies, so 50 with increment 50 returns
        // 10. When a value equals its own step, the previous level's step is used instead: 10 sits
        // at index 9 after levels 1 to 9, so it returns stepSizes[8], which is 1.
        if (Math.floor(value) == Math.floor(increment)) {
            return (double) stepSizes.get(stepSizes.size() - 1);
        } else if (Math.floor(value) == Math.floor(step)) {
            int index = levels.indexOf(value);
            if (index > 0) {
                step = (double) stepSizes.get(index - 1);
            }
        }
        return step;
    }

    /**
     * Fixed levels come first, then the grid: with 13 levels, min 50 and increment 50, level 13 is
     * 50 and level 15 is 150.
     */
    public double getLevelPrice(int level) {
        return levels.size() > level
                ? (double)levels.get(level)
                : (minPrice + increment * (level - levels.size()));
    }

    public int getLevelIndex(double price) {
        int index = levels.indexOf(price);
        // Inverse of getLevelPrice for prices not in levels: 150 with min 50, increment 50 and 13
        // levels gives 2 + 13 = 15; the cast truncates off-grid prices.
        return index != -1 ? index : (int) ((price - minPrice) / increment + levels.size());
    }

    public void rebuildLevels() {
        // With neither decimals nor range steps in use, the method returns without clearing the
        // existing lists.
        if (!usesSteps()) {
            return;
        }

        if (!levels.isEmpty()) {
            levels.clear();
        }
        if (!stepSizes.isEmpty()) {
            stepSizes.clear();
        }

        List steps = new ArrayList();
        if (!StringUtils.isEmpty(decimals)) {
            steps.addAll(buildDecimalSteps(decimals));
        }
        if (useRangeSteps) {
            steps.addAll(buildSteps(increment));
        }

        // Decimal ranges are processed before range steps, and a price already present keeps the
        // step of the first range that produced it.
        for (Iterator it = steps.iterator(); it.hasNext(); ) {
            Pair pair = (Pair) it.next();
            Range range = (Range) pair.first;
            double step = roundPrice( (Double) pair.second);
            double stepFirst = step;
            // The bound is exclusive, so 0.1 to 1.0 by 0.1 adds 0.1 through 0.9; rounding each sum
            // keeps values equal to the literals that contains and indexOf compare against.
            for (double i = (Double) range.getLower(); i < (Double) range.getUpper(); i = roundPrice(i + step)) {
                if (!levels.contains(i)) {
                    levels.add(i);
                    stepSizes.add(stepFirst);
                }
            }
        }
    }

    public boolean usesSteps() {
        return useRangeSteps || !StringUtils.isEmpty(decimals);
    }


    //region Getters and setters
    //===================================================================================================================

    public double getMaxPrice() {
        return maxPrice;
    }

    public PriceIncrementRule setMaxPrice(double maxValue) {
        this.maxPrice = maxValue;
        return this;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public PriceIncrementRule setMinPrice(double minValue) {
        this.minPrice = minValue;
        return this;
    }

    public PriceIncrementRule setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
        return this;
    }

    public double getIncrement() {
        return increment;
    }

    public PriceIncrementRule setIncrement(double increment) {
        this.increment = increment;
        return this;
    }

    /**
     * Values go in multiples of the given number (when there is one): it becomes the increment
     * and the least value, as in the constructor.
     */
    public PriceIncrementRule setMultiple(Integer multiple) {
        if (multiple != null) {
            setIncrement(multiple);
            setMinPrice(multiple);
        }
        return this;
    }

    public PriceIncrementRule setStartValue(Double aRangeStart) {
        startValue = aRangeStart;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(startValue != null ? startValue : 0);
        dest.writeDouble(maxPrice);
        dest.writeDouble(minPrice);
        dest.writeDouble(increment);
        dest.writeInt(displayMode);
        dest.writeInt( this.useRangeSteps ? 1 : 0 );
        dest.writeInt ( this.decimals );
    }

    public Double getStartValue() {
        return startValue;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public PriceIncrementRule setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        return this;
    }
    //===================================================================================================================

    //endregion
}
