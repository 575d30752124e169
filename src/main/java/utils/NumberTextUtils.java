package utils;

/**
 * utils.StringUtils' number-text helpers, with the two clean-ups the number editors use.
 */
public abstract class NumberTextUtils extends StringUtils {

    /**
     * Drops blanks (including no-break spaces used as digit grouping) and every character that
     * is not a digit, '.', ',' or '-', so a locale number format can read the rest.
     */
    public static String normalizeNumber(String input) {
        return keepNumeric(input.replaceAll("[\\s\\u00A0\\u202F]", ""));
    }

    /**
     * Keeps digits, '.' and '-': "1,234.50 USD" gives "1234.50".
     */
    public static String stripNonNumeric(String input) {
        return input == null ? "" : input.replaceAll("[^0-9.\\-]", "");
    }
}
