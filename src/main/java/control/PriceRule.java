/*
 * Describes how a price is written and parsed: with a fixed count of decimals, in steps of
 * 1/denominator, or as ticks after a quote sign with a set count of digits. parseRule builds a
 * rule from a server type and a data string, and toPrice turns a double into a FractionalPrice
 * carrying the rule's settings. parsePrice picks the decimal, fraction or tick parser by which
 * fields are non-zero. A failed parse gives null, which parseValue turns into maxValue and
 * parseBoxed returns as null.
 */
package control;

import app.strings.LocalizedStrings;
import app.studies.PriceFormatter;
import utils.AppFacade;
import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringUtils;

public class PriceRule implements PriceFormatter {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative bound; parseDecimalRule
     * returns it for "none" or for text with no digits.
     */
    public static final Double minValue = Double.MIN_VALUE;
    public static final Double maxValue = Double.MAX_VALUE;
    /** The same bound as minValue, under the name the order editors read. */
    public static final Double MIN_VALUE = minValue;

    public static final String noneLabel = LocalizedStrings.getString(LocalizedStrings.none);

    public static PriceRule newDecimalRule() {
        PriceRule priceRule = new PriceRule();
        priceRule.setDecimals(2);
        return priceRule;
    }

    public Integer ruleType;
    public String ruleData;
    public boolean fractional;

    public boolean adjustable = false;

    /**
     * Zero means unused: a zero denominator gives plain decimal prices, and a zero
     * digitsInLastPosition turns off tick parsing.
     */
    public int decimals, denominator, digitsInLastPosition;

    public static PriceRule parseRule(Integer ruleType, String ruleData) {
        PriceRule priceRule = new PriceRule();
        priceRule.setRuleType(ruleType);
        priceRule.setRuleData(ruleData);
        // Every rule starts with two decimals. They are kept when the type is null, the data is
        // empty or the type is not 1 to 4, and also for types 2 and 3.
        priceRule.setDecimals(2);

        if (ruleType == null || app.logging.StringUtils.isEmpty(ruleData)) {
            return priceRule;
        }

        int type = ruleType.intValue();
        if (type == 1) {
            // fixed amount of decimal places, data is number, eg. 2
            int number = Integer.parseInt(ruleData);
            priceRule.setDecimals(number);
        } else if (type == 2) {
            // steps of 1/X, data is X
            int x = Integer.parseInt(ruleData);
            priceRule.setDenominator(x);
        } else if (type == 3) {
            // steps of 1/X, data is X
            int x = Integer.parseInt(ruleData);
            priceRule.setDenominator(x);
        } else if (type == 4) {
            // data is in the format of {number},{x}
            int number, comma;
            // For example, "4,32" gives 4 digits in the last position and a denominator of 32.
            // Data with no comma makes substring throw, and non-numeric data throws
            // NumberFormatException.
            comma = ruleData.indexOf(',');
            number = Integer.parseInt(ruleData.substring(0, comma));
            int x = Integer.parseInt(ruleData.substring(comma + 1));
            priceRule.setDenominator(x);
            priceRule.setDigitsInLastPosition(number);
        }
        return priceRule;
    }

    public static boolean isMaxValue(Double v) {
        // Uses Double.equals, so a null argument gives false.
        return maxValue.equals(v);
    }

    public static boolean isNoneLabel(CharSequence label) {
        return noneLabel.equals(label);
    }

    public static boolean isMinValue(Double v) {
        return minValue.equals(v);
    }

    /**
     * Parses number in decimal format (e.g. 1.33175).
     */
    public static FractionalPrice parseDecimalRule(String sNumber, int decimals) {
        String sNumeric = StringUtils.keepNumeric(sNumber);

        double dValue = minValue;
        // The "none" check looks at the original text, while the parse uses what keepNumeric kept.
        if (!sNumber.equalsIgnoreCase("none") && !app.logging.StringUtils.isEmpty(sNumeric)) {
            dValue = NumberUtils.parseDouble(sNumeric);
        }

        FractionalPrice price = new FractionalPrice(dValue);
        price.setPrecision(decimals);
        return price;
    }

    /**
     * Parses a price given as whole part and fraction, e.g. "1 3/8".
     */
    public final FractionalPrice parseFractionPrice(String sValue) {
        sValue = StringUtils.keepNumericWithSlash(sValue);

        // No space means no whole part, so any fraction starts at index 0.
        boolean isDecimal = sValue.indexOf(' ') == -1;

        int wholeValueStart = isDecimal ? 0 : sValue.indexOf(' ');
        int fractionalValueStart = sValue.indexOf('/', wholeValueStart);

        long decimal1;
        long decimal2, fraction2;

        FractionalPrice result;

        // check for pure decimal number
        if (isDecimal && fractionalValueStart < 0) {
            decimal1 = Integer.parseInt(sValue);
            result = new FractionalPrice(decimal1, denominator);
        } else {
            int denomFractional = denominator;

            // Without a slash, everything after the space is a numerator over the rule's
            // denominator; with denominator 8, "1 3" gives 1.375.
            if (fractionalValueStart == -1) {
                fractionalValueStart = sValue.length();
            } else {
                denomFractional = Integer.parseInt(sValue
                        .substring(fractionalValueStart + 1));
            }

            boolean isNegative = sValue.startsWith("-");

            String sDecimal2 = null;
            if (wholeValueStart != 0) {
                sDecimal2 = sValue.substring(isNegative ? 1 : 0,
                        wholeValueStart);
            }
            // For "-1 3/8" the space is at 2 and the slash at 4, giving whole part "1" and
            // numerator "3", so 1 + 3/8 = 1.375, negated to -1.375. For "-3/8" the leading sign is
            // skipped, which gives -0.375.
            String sFraction2 = sValue.substring(
                    (wholeValueStart != 0 || isNegative ? wholeValueStart + 1
                            : wholeValueStart), fractionalValueStart);

            decimal2 = app.logging.StringUtils.isEmpty(sDecimal2) ? 0 : Long.parseLong(sDecimal2);
            fraction2 = Long.parseLong(sFraction2.trim());

            double dec = (decimal2 + ((double) fraction2 / (double) denomFractional));
            if (isNegative) {
                dec = -dec;
            }
            // A denominator written in the text only scales the value; the result keeps the rule's
            // own denominator.
            result = new FractionalPrice(dec, denominator);
        }
        return result;
    }

    /**
     * Parses a price with a tick part after the ' sign, e.g. 7'125.
     */
    public final FractionalPrice parseTickPrice(String sValue) {
        sValue = StringUtils.keepNumericWithQuote(sValue);
        int index = sValue.indexOf('\'');
        int length = sValue.length();

        boolean isNegative = sValue.startsWith("-");

        int full = 0;
        // A quote at index 0 leaves the whole part at 0; intValue truncates toward zero.
        if (index != 0) {
            String sFull = sValue.substring(0, index == -1 ? length : index);
            full = new Double(Double.parseDouble(sFull)).intValue();
        }

        double fract = 0;

        // A quote at the end, or no quote at all, leaves no fraction.
        if ((index != -1) && (index != (length - 1))) { // ' sign with digits after it
            double fractionalValuePrecision = 1d
                    / (denominator * digitsInLastPosition);
            FractionalPrice test = toPrice(fractionalValuePrecision);
            // The number of digits read after the quote comes from the length of the formatted
            // smallest step.
            int valueLengthToTake = test.formatFraction().replace("'", "")
                    .length();
            int offset = Math.min(index + 1 + valueLengthToTake, length);
            String sp2 = sValue.substring(index + 1, offset);
            int fractional = Integer.parseInt(sp2);
            double unrounded = (fractional / 10d) / denominator;
            // Rounds to the nearest step of 1/(denominator*digitsInLastPosition). With 32 and 8
            // and three digits read, "7'125" gives 12.5/32 = 0.390625, which is exactly 100 steps
            // of 1/256, so the price is 7.390625.
            int unroundedInt = (int) Math
                    .floor(unrounded / fractionalValuePrecision + 0.5);

            fract = unroundedInt * fractionalValuePrecision;
        }
        // The sign comes only from the leading '-', so the whole part is taken as absolute before
        // the fraction is added; "-0'160" therefore still ends up negative.
        double value = (Math.abs(full) + fract);
        if (isNegative) {
            value *= -1;
        }

        FractionalPrice price = new FractionalPrice(value, denominator);
        price.setFractionDigits(digitsInLastPosition);
        return price;
    }

    public Integer getRuleType() {
        return ruleType;
    }

    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleData() {
        return ruleData;
    }

    public void setRuleData(String ruleData) {
        this.ruleData = ruleData;
    }

    @Override
    public String format(long lBid, long lAsk) {
        // Divides the first argument by the second as doubles, so 3 and 8 give 0.375, and formats
        // the result through toPrice.
        double price = (double) lBid / (double) lAsk;
        return toPrice(price).toString();
    }

    public void setFractional(boolean fractional) {
        this.fractional = fractional;
    }

    public boolean isFractional() {
        return fractional;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public int getDenominator() {
        return denominator;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public int getDigitsInLastPosition() {
        return digitsInLastPosition;
    }

    /** The price of the value under this rule (toPrice). */
    public FractionalPrice getPrice(double dPrice) {
        return toPrice(dPrice);
    }

    public FractionalPrice toPrice(double dPrice) {
        FractionalPrice price;
        // Precision and fraction digits are applied only when they are non-zero, leaving the
        // FractionalPrice defaults otherwise.
        if (denominator == 0) {
            price = new FractionalPrice(dPrice);
        } else {
            price = new FractionalPrice(dPrice, denominator);
        }

        if (decimals != 0) {
            price.setPrecision(decimals);
        }

        if (digitsInLastPosition != 0) {
            price.setFractionDigits(digitsInLastPosition);
        }
        return price;
    }

    public FractionalPrice toPriceOrNull(Double dPrice) {
        return dPrice == null ? null : toPrice(dPrice.doubleValue());
    }

    public FractionalPrice parse(String value) {
        return parsePrice(value, false);
    }

    public FractionalPrice parsePrice(String value) {
        return parsePrice(value, false);
    }

    public FractionalPrice parsePrice(String value, boolean quiet) {
        if (app.logging.StringUtils.isEmpty(value)) {
            return null;
        }

        // The parsers and any failure log see the hashed text.
        value = AppFacade.hash(value);

        FractionalPrice price = null;
        try {
            // Tick digits take precedence, then a denominator selects fractions; only a rule with
            // neither parses decimals.
            price = digitsInLastPosition == 0 ? denominator == 0 ? parseDecimalRule(
                    value, decimals) : parseFractionPrice(value)
                    : parseTickPrice(value);
        } catch (Exception e) {
            // A failure yields null. It is logged unless quiet is set or the text is a single
            // space.
            if (CommonUtils2.equalsIgnoreCase(" ", value) || quiet) {
                return price; // no error logging for this case
            }
            CommonUtils2.logErrorWithCause(String.format("Failed to parse '%s'", value), e);
        }
        return price;
    }

    public double parseValue(String value) {
        FractionalPrice price = parse(value);

        // Text that cannot be parsed gives maxValue, which isMaxValue recognizes.
        return price != null ? price.boxValue() : maxValue;
    }

    public Integer ruleType() {
        return getRuleType();
    }

    /** The rule's data as the server gave it (e.g. the denominator "32" of 1/32 steps). */
    public String denomDisplayValue() {
        return getRuleData();
    }

    public double toDouble(String value) {
        return parseValue(value);
    }

    public Double parseOrNull(String value) {
        return parseBoxed(value);
    }

    /** The price as the rule writes it (its denominator and decimals). */
    public FractionalPrice round(double value) {
        return toPrice(value);
    }

    /** An increment edge of the rule's price ladder, written decimal or fractional. */
    public FractionalPrice parseIncrement(String value) {
        return parseAuto(value);
    }

    public Double parseBoxed(String value) {
        FractionalPrice price = parse(value);

        return price != null ? price.boxValue() : null;
    }

    public FractionalPrice parseAuto(String value) {
        // Picks the parser by whether the text has a slash, regardless of the rule's own type.
        if (value.indexOf('/') == -1) {
            return parseDecimalRule(value, decimals);
        } else {
            return parseFractionPrice(value);
        }
    }

    public boolean isFractionalRule() {
        // Tick rules also have a denominator, so they are excluded here.
        return denominator != 0 && !hasDigitsInLastPosition();
    }

    public boolean hasDigitsInLastPosition() {
        return digitsInLastPosition != 0;
    }

    public static PriceRule copy(PriceRule p) {
        // Copies six fields; adjustable is not among them and stays false.
        PriceRule result = new PriceRule();
        result.setRuleType(p.ruleType);
        result.setRuleData(p.ruleData);
        result.setDecimals(p.decimals);
        result.setDenominator(p.denominator);
        result.setDigitsInLastPosition(p.digitsInLastPosition);
        result.setFractional(p.fractional);
        return result;
    }

    @Override
    public String toString() {
        return "PriceRule[decimals=" + decimals + ", denominator="
                + denominator + ", digitsInLastPosition="
                + digitsInLastPosition + "]";
    }
}
