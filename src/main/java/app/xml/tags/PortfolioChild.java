package app.xml.tags;

/**
 * One tag=value field of a message. Booleans travel as 1 and 0.
 */
public abstract class PortfolioChild {

    public abstract AlertFieldIds.AlertFieldType<?> getType();

    /** The wire text of the value; null when the field has none. */
    public abstract String getValue();

    /** Writes tag=value and the field separator; a field without value writes nothing. */
    public abstract void appendTo(StringBuffer sb);

    public int getTag() {
        return getType().getTag();
    }

    public AlertFieldIds.AlertFieldType<?> getFieldType() {
        return getType();
    }

    public static String formatBoolean(Boolean value) {
        return value == null ? null : (value ? "1" : "0");
    }

    public static String booleanToString(Boolean value) {
        return formatBoolean(Boolean.TRUE.equals(value));
    }

    /** null for a missing or empty text; true for 1, y, yes or true in any case; otherwise false. */
    public static Boolean parseBoolean(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        return "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }

    public static boolean stringToBoolean(String text) {
        return Boolean.TRUE.equals(parseBoolean(text));
    }

    @Override
    public String toString() {
        return getTag() + "=" + getValue();
    }
}
