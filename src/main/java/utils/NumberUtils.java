/*
 * Formats numbers for display and parses number text leniently. Every format here takes its
 * symbols from LOCALE, and format and formatWith switch to K/M/B text from a magnitude of 1000
 * through formatAbbreviated and formatCents. The parsers strip commas and return null instead of
 * throwing, while parseLong and parseLongWithRound return Long.MAX_VALUE. The shared fields are
 * mutable NumberFormat objects, so callers needing other settings take a fresh instance.
 */
package utils;

import app.logging.StringUtils;
import control.FractionalPrice;
import control.PriceRule;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class NumberUtils {
    /**
     * Read only when a format is built, so changing it later affects new formats but not the
     * static ones already created.
     */
    public static Locale LOCALE = Locale.ENGLISH;
    /** The locale of the texts that String.format builds with numbers. */
    public static final Locale FORMAT_LOCALE = Locale.ENGLISH;

    /**
     * At most two decimals under DecimalFormat's default HALF_EVEN rounding, so 0.125 gives 0.12,
     * and at least one integer digit, so 0.5 gives 0.5 rather than .5.
     */
    public static final NumberFormat DEFAULT_FORMAT = newDefaultFormat();
    static {
        DEFAULT_FORMAT.setMaximumFractionDigits(2);
        DEFAULT_FORMAT.setMinimumIntegerDigits(1);
    }

    /**
     * The "#" pattern has no grouping and no minimum integer digit, so with two decimals allowed
     * 3.25 gives 3.25 and 0.5 gives .5.
     */
    public static final NumberFormat INTEGER_FORMAT = newPatternFormat("#");

    static {
        INTEGER_FORMAT.setMaximumFractionDigits(2);
    }

    public static final NumberFormat PRECISE_FORMAT = newDefaultFormat();
    static {
        PRECISE_FORMAT.setMaximumFractionDigits(4);
        PRECISE_FORMAT.setMinimumIntegerDigits(1);
    }

    /** The format of balances and plain numbers: grouped, up to two decimals (DEFAULT_FORMAT). */
    public static final NumberFormat NUMBER_FORMAT = DEFAULT_FORMAT;

    public static final NumberFormat ABBREVIATED_FORMAT = NumberUtils.newDefaultFormat();

    static {
        ABBREVIATED_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * The number text in the plain form the formats parse: digits of any script as ASCII digits,
     * the Unicode minus as "-", and no spaces.
     */
    public static String normalizeNumber(final String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.digit gives the value of a decimal digit in any script, which is rewritten
            // as the matching ASCII digit.
            if (Character.isDigit(c)) {
                sb.append((char) ('0' + Character.digit(c, 10)));
            } else if (c == '\u2212') {
                sb.append('-');
            } else if (!Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A null amount formats as an empty text. */
    public static String format(final Double value) {
        return value == null ? "" : format(value.doubleValue());
    }

    public static String formatDefault(final double value) {
        return format(value);
    }

    /** A new format for amounts, as DEFAULT_FORMAT formats them. */
    public static NumberFormat amountFormat() {
        NumberFormat format = newDefaultFormat();
        format.setMaximumFractionDigits(2);
        format.setMinimumIntegerDigits(1);
        return format;
    }

    /** The count of decimals the value needs: 0.125 has 3, 12.0 has 0. */
    public static int decimalCount(final double value) {
        return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
    }

    /** True when the text reads as a number (CommonUtils2.isNumeric); false for null. */
    public static boolean isNumeric(String s) {
        return s != null && CommonUtils2.isNumeric(s);
    }

    public static String format(final double value) {
        return formatWith(value, DEFAULT_FORMAT);
    }

    /** The value in the given format, unabbreviated. */
    public static String format(final double value, final NumberFormat numberFormat) {
        return numberFormat.format(value);
    }

    public static String formatWith(final double value, final NumberFormat numberFormat) {
        // Below 1000 in magnitude the given format applies (plain Double text when it is null);
        // from 1000 the value is truncated to a long and abbreviated, so 1234.5 gives 1.2K and
        // 1950 gives 2K.
        final boolean abs = Math.abs(value) < 1000;
        if (abs) {

            return numberFormat != null ? numberFormat.format(value) : ("" + value);
        } else {
            return formatAbbreviated((long) value);
        }
    }

    public static String formatCompact(final double value, final NumberFormat numberFormat) {
        // Unlike formatWith, values below a million use the given format in full; from 1e6 and 1e9
        // the value is divided first, so 2,500,000 gives 2.5M.
        final boolean abs = Math.abs(value) < 1e6;
        if (abs) {

            return numberFormat != null ? numberFormat.format(value) : ("" + value);
        } else if (Math.abs(value) < 1e9)
            return ABBREVIATED_FORMAT.format(value / 1e6) + "M";
        return ABBREVIATED_FORMAT.format(value / 1e9) + "B";
    }

    public static String formatCents(long cents) {
        // The input counts hundredths of the display unit: the last two digits round the rest half
        // up, and its final digit becomes the one decimal. 1234 gives 12, shown as 1.2; 1950
        // rounds to 20, shown as 2, since a trailing 0 decimal is dropped.
        long lVal = cents / 100;
        final String val = Long.toString(cents % 100 >= 50 ? lVal + 1 : lVal);
        final int l = val.length() - 1;
        if (val.charAt(l) == '0')
            return val.substring(0, l);
        else
            return val.substring(0, l) + "." + val.substring(l);
    }

    public static String formatAbbreviated(long value) {
        final long abs = Math.abs(value);
        // Each branch passes the value in hundredths of its unit: 1,234,567 / 1000 is 1234, giving
        // 1.2M, and 3,456,000,000 / 1e6 is 3456, rounding to 3.5B.
        if (abs >= 1e3 && abs < 1e6)
            return formatCents(value) + "K";
        if (abs < 1e9)
            return formatCents(value / 1000) + "M";
        return formatCents(value / 1000000) + "B";
    }

    public static int scaleOf(final Double quantity) {
        // Unlike decimalCount nothing is stripped: BigDecimal.valueOf reads Double.toString, so
        // 100.0 has scale 1.
        return quantity == null ? 0 : BigDecimal.valueOf(quantity).scale();
    }

    public static DecimalFormat newDefaultFormat() {
        // A fresh instance on every call, with the default pattern and LOCALE's symbols, so
        // callers may change its digit settings without affecting the shared fields.
        final DecimalFormat f = new DecimalFormat();
        f.setDecimalFormatSymbols(new DecimalFormatSymbols(LOCALE));
        return f;
    }

    public static DecimalFormat newPatternFormat(final String pattern) {
        return new DecimalFormat(pattern, new DecimalFormatSymbols(LOCALE));
    }

    /** A new format of LOCALE's symbols, see newDefaultFormat. */
    public static DecimalFormat createDefaultFormat() {
        return newDefaultFormat();
    }

    public static DecimalFormat newDecimalFormat() {
        return newDefaultFormat();
    }

    public static DecimalFormat newFormat() {
        return newDefaultFormat();
    }

    public static DecimalFormat getDefaultFormat() {
        return newDefaultFormat();
    }

    public static DecimalFormat getDecimalFormat() {
        return newDefaultFormat();
    }

    /** A format for quantities: grouped whole units and up to four decimals. */
    public static DecimalFormat createQuantityFormat() {
        DecimalFormat format = newDefaultFormat();
        format.setMaximumFractionDigits(4);
        return format;
    }

    /** The number of the text as parseNumberOrNull reads it. */
    public static Double parseNumber(String s) {
        return parseNumberOrNull(s);
    }

    /** The number in the default format; null for null. */
    public static String formatNumber(Double value) {
        return value == null ? null : newDefaultFormat().format(value);
    }

    /** The number with the given count of decimals; null for null. */
    public static String formatDecimal(Double value, int scale) {
        return value == null ? null : formatFixed(value, scale);
    }

    /** The contract multiplier of the text; 1 when it is missing or not a number. */
    public static double getMultiplier(String multiplier) {
        Double value = parseNumberOrNull(multiplier);
        return value != null && value != 0 ? value : 1;
    }

    public static DecimalFormat createFormat(final String pattern) {
        return newPatternFormat(pattern);
    }

    public static DecimalFormat createDecimalFormat(final String pattern) {
        return newPatternFormat(pattern);
    }

    public static boolean isNearZero(String s) {
        Double value = null;
        if (StringUtils.isNotEmpty(s)) {
            try {
                value = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("NumberUtils. Can't parse data as Double. Data: " + s);
            }
        }
        // Null, empty or unparsable text (the last also logged) is not near zero; "0.009" is, and
        // "-0.01" is not. Commas are not stripped here, so "0,001" does not parse.
        return value != null && Math.abs(value) < 0.01;
    }

    public static String zeroPad(int number, int length) {
        return StringUtils.zeroPad(number, length);
    }

    public static String pad(int number, int length) {
        return zeroPad(number, length);
    }

    public static String formatPadded(int number, int length) {
        return zeroPad(number, length);
    }

    public static int clamp(final int x, final int left, final int right) {
        return Math.max(left, Math.min(x, right));
    }

    public static Double parseDoubleOrNull(String s) {
        try {
            // stripCommas throws on null, and the catch turns that, like empty or unparsable text,
            // into null; parseDouble trims surrounding whitespace, so " 1,234.5 " gives 1234.5.
            return Double.parseDouble(StringUtils.emptyIfNull(stripCommas(s)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The number of the text, "1,234.5" reading as 1234.5; null for null, empty or unparsable
     * text.
     */
    public static Double parseNumberOrNull(String s) {
        return parseDoubleOrNull(s);
    }

    public static Double parseDouble(String s) {
        return parseDoubleOrNull(s);
    }

    public static Double toDouble(String s) {
        return parseDoubleOrNull(s);
    }

    /**
     * The whole number of the text, e.g. an id; null for null, empty or unparsable text.
     */
    public static Long toLong(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            // Only whole numbers parse: "1,234" gives 1234, while "12.5" gives null rather than
            // being rounded.
            return Long.valueOf(stripCommas(s).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long parseLong(String s) {
        // Rounds half up: "2.5" gives 3 and "-2.5" gives -2; unparsable text gives Long.MAX_VALUE,
        // which CommonUtils2.isUnset treats as unset.
        return parseLongWithRound(s, ParseLongRoundType.APPLY_ROUND);
    }

    public enum ParseLongRoundType {
        APPLY_ROUND,
        APPLY_FLOOR
    }

    public static long parseLongWithRound(String s, ParseLongRoundType roundType) {
        Double d = parseDoubleOrNull(s);
        // APPLY_FLOOR uses longValue, which truncates toward zero, so "-2.7" gives -2 rather than
        // -3; APPLY_ROUND uses Math.round.
        return d != null ? (roundType == ParseLongRoundType.APPLY_FLOOR ? d.longValue() : Math.round(d)) : Long.MAX_VALUE;
    }

    public static String stripCommas(String s) {
        // s must not be null; comma-free text is returned as the same instance without copying.
        if (s.contains(",")) {
            StringBuffer sb = new StringBuffer(s);
            StringBufferUtils.removeAll(sb, ",");
            s = sb.toString();
        }
        return s;
    }

    public static double round(final double x) {
        return roundHalfAway(x);
    }

    public static double roundHalfAway(final double x) {
        // Rounding the magnitude and restoring the sign sends halves away from zero: -2.5 gives
        // -3, where Math.round gives -2.
        final double v = Math.floor(Math.abs(x) + 0.5);
        return x >= 0.0 ? v : -v;
    }

    /**
     * Parses a decimal text that may carry a leading sign or symbol, a trailing '%' or a K/M/B multiplier suffix,
     * thousands separators and fractional notations with '/' or '\''.
     * Returns null if the text cannot be parsed.
     */
    public static Double parseDecimalText(String v) {
        if (StringUtils.isEmpty(v)) {
            return null;
        }

        // These markers are removed wherever they occur, and text that held nothing else gives
        // null.
        v = v.replace("IPO", "").replace("~", "");

        if (StringUtils.isEmpty(v)) {
            return null;
        }

        if (StringUtils.equalsIgnoreCase(v, "n/a")) {
            return null;
        }

        // Any exception in the steps below, such as a lone symbol leaving nothing to index or a
        // failure inside PriceRule, gives null.
        try {
            final char firstChar = v.charAt(0);
            // Any other first character is taken as a symbol and dropped, one character only, so
            // "$12.5K" continues as "12.5K".
            v = Character.isDigit(firstChar) || firstChar == '+' || firstChar == '-' || firstChar == '.' ? v : v.substring(1);
            double multiplier = 1.0;
            int len = v.length();
            char lastChar = v.charAt(len - 1);
            // The percent sign is only removed, not divided by 100, so "12.5%" gives 12.5; any
            // last character not handled here stays for the parse below.
            if (lastChar == '%') {
                v = v.substring(0, v.length() - 1);
            } else if (Character.isDigit(lastChar)) {
                // no suffix
            } else if (lastChar == 'k' || lastChar == 'K') {
                v = v.substring(0, v.length() - 1);
                multiplier = 1000;
            } else if (lastChar == 'm' || lastChar == 'M') {
                v = v.substring(0, v.length() - 1);
                multiplier = 1000000;
            } else if (lastChar == 'b' || lastChar == 'B') {
                v = v.substring(0, v.length() - 1);
                multiplier = 1000000000;
            }

            // Commas go after suffix handling, so "1,234.5K" gives 1234.5 times 1000, which is
            // 1234500.
            v = v.replace(",", "");
            int slash = v.indexOf('/');
            int apostrophe = v.indexOf('\'');
            // With a '/' the text after it is passed to PriceRule.parseRule with 2, and that rule
            // parses the whole text; the multiplier still applies.
            if (slash != -1) {
                final String denum = v.substring(slash + 1);
                PriceRule rule = PriceRule.parseRule(2, denum);
                FractionalPrice fp = rule.parse(v);
                if (fp == null) {
                    return null;
                }
                return fp.getValue() * multiplier;
            } else if (apostrophe != -1) {
                PriceRule rule = PriceRule.parseRule(4, "4,64");
                FractionalPrice fp = rule.parse(v);
                if (fp == null) {
                    return null;
                }
                return fp.getValue() * multiplier;
            } else {
                try {
                    double val = Double.parseDouble(v);
                    return val * multiplier;
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The plain decimal text of the value, never in exponent form: 1.0E7 gives "10000000", 0.50 gives "0.5".
     */
    public static String toDisplayStringAvoidExponential(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String formatBigDecimal(Double value) {
        if (value == null) {
            return null;
        }
        // The fraction limit is the value's own scale, so every decimal Double.toString shows is
        // kept: 0.125 gives 0.125 where DEFAULT_FORMAT gives 0.12, and 5.0 gives 5 since the
        // minimum stays 0.
        BigDecimal decimal = BigDecimal.valueOf(value);
        DecimalFormat defaultFormat = newDefaultFormat();
        defaultFormat.setMaximumFractionDigits(decimal.scale());
        return defaultFormat.format(decimal);
    }

    public static String formatFixed(double value, int minMaxFract) {
        return formatRange(value, minMaxFract, minMaxFract);
    }

    public static String formatRange(double value, int minFract, int maxFract) {
        // Values StringUtils.isEqual matches to Double.MAX_VALUE or Double.MIN_VALUE give empty
        // text, as does any exception while formatting, which is logged; formatFixed(1.5, 2) gives
        // 1.50.
        if (StringUtils.isEqual(value, Double.MAX_VALUE) || StringUtils.isEqual(value, Double.MIN_VALUE)) {
            return "";
        } else {
            try {
                DecimalFormat df = NumberUtils.newDefaultFormat();
                df.setMinimumFractionDigits(minFract);
                df.setMaximumFractionDigits(maxFract);
                return df.format(value);
            } catch (Exception e) {
                CommonUtils2.logException(e);
                return "";
            }
        }
    }
}
