/*
 * Formats and parses doubles through a replaceable static instance. The default ignores the format
 * argument and uses Double.toString and Double.parseDouble, so 1.5 becomes "1.5" and 1e7 becomes
 * "1.0E7".
 */
package utils;

import java.text.ParseException;

public class DoubleFormatter {
    public static DoubleFormatter instance = new DoubleFormatter();

    public static void setInstance(DoubleFormatter doubleFormatter) {
        instance = doubleFormatter;
    }

    public static DoubleFormatter getInstance() {
        return instance;
    }

    public String formatDouble(String format, double value) {
        return Double.toString(value);
    }

    public double parseDouble(String format, String text) throws ParseException {
        return Double.parseDouble(text);
    }
}
