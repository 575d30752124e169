package utils;

public abstract class NumberStrings {
    /**
     * A number as Double.valueOf reads it: blanks and digit grouping dropped, "1,234.5" gives
     * "1234.5".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("[^0-9.\\-eE]", "");
    }
}
