/*
 * Holds a double price with display settings and turns it into decimal text, or into a whole part
 * plus a fraction over a denominator. Static helpers do side-aware ticks, sums, differences and
 * adjustments. Double.MAX_VALUE stands for an empty price, which the helpers pass through or
 * return. format picks the layout and caches the text until setPrecision or setFractionDigits
 * clears it.
 */
package control;

import java.math.BigDecimal;

import app.logging.StringUtils;
import utils.AppFacade;
import utils.CommonUtils2;
import utils.NumberUtils;
import utils.TextUtils;

public class FractionalPrice {
    public final double value;
    /**
     * Zero selects the decimal layout; otherwise it is the denominator of the fraction.
     */
    public int denominator;
    /**
     * Zero gives a plain "n/d" fraction; otherwise it is the scale of the part below one
     * denominator step.
     */
    public int fractionDigits;
    public int precision;
    public String cachedText;

    public FractionalPrice(double value) {
        this.precision = 2;
        this.value = value;
    }

    public FractionalPrice(double value, int denominator) {
        this.precision = 2;
        this.value = value;
        this.denominator = denominator;
    }

    /**
     * Empty input stays empty; 'B' adds one and any other direction subtracts one, floored at
     * zero, so 'S' on 0.5 gives 0.
     */
    public static double nextTick(char direction, Double value) {
        double v = 1.7976931348623157E308D;
        if (value != null && value != 1.7976931348623157E308D) {
            v = 0.0D;
            if (value != 1.7976931348623157E308D) {
                double tmp = 1.0D * (double)(direction == 'B'?1:-1);
                v = Math.max(0.0D, value + tmp);
            }
        }

        return v;
    }

    /**
     * Mirrors nextTick with 'B' subtracting, except that null counts as zero, so 'B' gives 0 and
     * 'S' gives 1.
     */
    public static double prevTick(char direction, Double value) {
        if (value == null || value != 1.7976931348623157E308D) {
            double v = 0.0D;
            if (value != null) {
                v = value;
            }

            return v != 1.7976931348623157E308D?Math.max(0.0D, v + 1.0D * (double)(direction == 'B'?-1:1)):0.0D;
        } else {
            return 1.7976931348623157E308D;
        }
    }

    /**
     * BigDecimal.valueOf uses each double's shortest decimal text, so 0.1 plus 0.2 gives 0.3, not
     * 0.30000000000000004. 'B' adds price2; other directions subtract it.
     */
    public static double sumForSide(char direction, double price1, double price2) {
        if (price2 != 1.7976931348623157E308D && price1 != 1.7976931348623157E308D) {
            BigDecimal op1 = BigDecimal.valueOf(price1);
            BigDecimal op2 = BigDecimal.valueOf(price2);
            return direction == 'B'?op1.add(op2).doubleValue():op1.subtract(op2).doubleValue();
        } else {
            return 1.7976931348623157E308D;
        }
    }

    /**
     * With 'B' the result is price2 minus price1, otherwise price1 minus price2.
     */
    public static double diffForSide(char direction, double price1, double price2) {
        if (price2 != 1.7976931348623157E308D && price1 != 1.7976931348623157E308D) {
            BigDecimal op1 = BigDecimal.valueOf(price1);
            BigDecimal op2 = BigDecimal.valueOf(price2);
            return direction == 'B'?op2.subtract(op1).doubleValue():op1.subtract(op2).doubleValue();
        } else {
            return 1.7976931348623157E308D;
        }
    }

    /**
     * Inverse of deriveTotal, where "amt" means an absolute amount and anything else a percentage:
     * on the first side, 110 with 10 percent gives 110 / 1.1 = 100. Returns empty when
     * isZeroOrMaxValue accepts the adjustment or no side matches.
     */
    public static final double deriveBase(double adjustment, double price, String valueType, boolean cpEnabled, boolean spEnabled, char direction) {
        if (CommonUtils2.isZeroOrMaxValue(adjustment)) {
            return 1.7976931348623157E308D;
        } else {
            double pc = adjustment / 100.0D;
            if (matchesFirstSide(cpEnabled, spEnabled, direction)) {
                return StringUtils.isEqualString(valueType, "amt")?price - adjustment:price / (1.0D + pc);
            } else if (matchesSecondSide(cpEnabled, spEnabled, direction)) {
                return StringUtils.isEqualString(valueType, "amt")?price + adjustment:price / (1.0D - pc);
            } else {
                return 1.7976931348623157E308D;
            }
        }
    }

    /**
     * The first side adds and the second side subtracts, so 100 with 10 percent gives 110 or 90.
     */
    public static double deriveTotal(double price, double adjustment, String valueType, boolean cpEnabled, boolean spEnabled, char direction) {
        if (!CommonUtils2.isZeroOrMaxValue(price) && !CommonUtils2.isZeroOrMaxValue(adjustment)) {
            double pc = adjustment / 100.0D;
            if (matchesFirstSide(cpEnabled, spEnabled, direction)) {
                return StringUtils.isEqualString(valueType, "amt")?price + adjustment:price * (1.0D + pc);
            } else if (matchesSecondSide(cpEnabled, spEnabled, direction)) {
                return StringUtils.isEqualString(valueType, "amt")?price - adjustment:price * (1.0D - pc);
            } else {
                return 1.7976931348623157E308D;
            }
        } else {
            return 1.7976931348623157E308D;
        }
    }

    public static String formatScaled(double fraction, int scale) {

        return Long.toString(scaleTruncate(fraction, scale));
    }

    /**
     * Rounds to steps of 1/scale and returns that fraction times ten as an int: 0.5 with scale 4
     * gives 2 / 4 * 10 = 5.
     */
    public static int scaleTruncate(double fraction, int scale) {
        return (int) (NumberUtils.round(fraction * (double)scale) / (double)scale * 10.0D);
    }

    /**
     * Percentages become amounts as price * quantity / 100: quantity 200, price1 5 as "amt" and
     * price2 3 as a percentage compare 6 > 5, so true. Any empty operand gives false.
     */
    public static boolean isGreater(double quantity, double price1, double price2, String token1, String token2) {
        if (price1 != 1.7976931348623157E308D && price2 != 1.7976931348623157E308D && quantity != 1.7976931348623157E308D) {
            price2 = StringUtils.isEqualString(token2, "amt")?price2:price2 * quantity / 100.0D;
            price1 = StringUtils.isEqualString(token1, "amt")?price1:price1 * quantity / 100.0D;
            return price2 > price1;
        } else {
            return false;
        }
    }

    public static boolean isEmpty(Double value) {
        return isEmptyPrice(value);
    }

    public double doubleValue() {
        return value;
    }

    public double value() {
        return value;
    }

    public static boolean isEmptyPrice(Double value) {
        return value == null || value == 1.7976931348623157E308D;
    }

    /**
     * With both flags set, 'B' and 'S' both land here, so deriveBase and deriveTotal never reach
     * matchesSecondSide.
     */
    public static boolean matchesFirstSide(boolean cpEnabled, boolean spEnabled, char direction) {
        return direction == 'B' && cpEnabled || 'S' == direction && spEnabled;
    }

    public static boolean matchesSecondSide(boolean cpEnabled, boolean spEnabled, char direction) {
        return 'S' == direction && cpEnabled || direction == 'B' && spEnabled;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            FractionalPrice other = (FractionalPrice)o;
            return StringUtils.isEqual(this.value, other.value);
        } else {
            return false;
        }
    }

    /**
     * Sanitizing happens on each call and the cache keeps the raw text. An empty value caches "",
     * which counts as uncached, so it is rechecked each time.
     */
    public final String format(boolean sanitize) {
        String text = this.cachedText;
        if (!StringUtils.isNullOrEmpty(text)) {
            return sanitize?AppFacade.sanitize(text).toString():text;
        } else if (this.value == 1.7976931348623157E308D) {
            this.cachedText = "";
            return sanitize?AppFacade.sanitize(this.cachedText).toString():this.cachedText;
        } else {
            if (this.denominator == 0) {
                if (this.precision == 0) {
                    text = Double.toString(this.value);
                } else {
                    text = this.formatDecimal();
                }
            } else {
                text = this.formatMixed();
            }

            this.cachedText = text;
            return sanitize?AppFacade.sanitize(text).toString():text;
        }
    }

    /**
     * Clearing cachedText makes the next format apply the change; setFractionDigits does the same.
     */
    public void setPrecision(int precision) {
        this.cachedText = null;
        this.precision = precision;
    }

    public void setFractionDigits(int fractionDigits) {
        this.cachedText = null;
        this.fractionDigits = fractionDigits;
    }

    /**
     * Decimal layout: 3.25 at precision 2 scales 0.25 to 25, reduces it modulo 100 and pads it to
     * two digits. Fraction layout: 101.5 over 32 gives "16/32", or "" for a zero numerator. With 4
     * fraction digits, 101.515625 gives a quote, then 16 padded to the denominator's width, then 5
     * from the leftover half step.
     */
    public String formatFraction() {
        if (this.value == 1.7976931348623157E308D) {
            return "0";
        } else {
            double fraction = Math.abs(this.value - (double)((int)this.value));
            if (this.denominator == 0) {
                long scale = 1L;

                for(int digits = this.precision; digits > 0; --digits) {
                    scale *= 10L;
                }

                int scaled = (int)NumberUtils.round(fraction * (double)scale);
                return NumberUtils.formatPadded((int)((long)Math.abs(scaled) % scale), this.precision);
            } else {
                double scaledFraction = fraction * (double)this.denominator;
                int numerator = (int)(this.value <= -1.0D?Math.abs(scaledFraction):scaledFraction);
                return this.fractionDigits == 0?(numerator == 0?"":TextUtils.concat3(Integer.toString(numerator), "/", Integer.toString(this.denominator))):TextUtils.concat3("'", NumberUtils.formatPadded(numerator, Integer.toString(this.denominator).length()), this.formatFractionPart(scaledFraction - (double)numerator));
            }
        }
    }

    public final String formatFractionPart(double fraction) {
        return formatScaled(fraction, this.fractionDigits);
    }

    /**
     * Rounds at the precision scale, then integer division truncates toward zero, so -0.25 gives
     * -25 / 100 = 0; an empty value counts as zero.
     */
    public int getScaledWhole() {
        long scale = 1L;

        for(int digits = this.precision; digits > 0; --digits) {
            scale *= 10L;
        }

        double scaled = this.value == 1.7976931348623157E308D?0.0D:this.value * (double)scale;
        double rounded = NumberUtils.round(scaled);
        return (int)((long)rounded / scale);
    }

    /**
     * Restores the sign lost when the whole part is zero, so -0.25 gives "-0".
     */
    public String getWholeText() {
        String text = Integer.toString(this.getScaledWhole());
        if (this.value < 0.0D && !text.startsWith("-")) {
            text = "-" + text;
        }

        return text;
    }

    /**
     * With fraction digits, the fraction already starts with a quote, so there is no separator;
     * otherwise "." for decimals and a space before "n/d".
     */
    public String getSeparator() {
        return this.fractionDigits == 0?(this.denominator == 0?".":" "):"";
    }

    public String toString() {
        return this.format(true);
    }

    public final String formatDecimal() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getWholeText()).append('.').append(this.formatFraction());
        return buffer.toString();
    }

    /**
     * 101.5 over 32 gives "101 16/32", and with 4 fraction digits 101.515625 gives "101'165". A
     * zero whole part is shown only when fraction digits are set or the value is exactly zero.
     */
    public final String formatMixed() {
        String fraction = this.formatFraction();
        int whole = this.getScaledWhole();
        if (whole == 0) {
            if (this.fractionDigits != 0) {
                return this.value < 0.0D?"-0" + fraction:"0" + fraction;
            } else if (this.value < 0.0D) {
                return "-" + fraction;
            } else if (this.value > 0.0D) {
                return fraction;
            } else {
                return "0";
            }
        } else {
            return StringUtils.isNullOrEmpty(fraction)?Integer.toString(whole):(new StringBuffer(Integer.toString(whole))).append(this.getSeparator()).append(fraction).toString();
        }
    }

    public String formatPlain() {
        return this.format(false);
    }

    public double getValue() {
        return this.value;
    }

    public Double getDoubleValue() {
        return boxValue();
    }

    public Double boxValue() {
        return new Double(this.value);
    }
}
