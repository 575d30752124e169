package common;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The StringUtils checks the order-entry screens use, plus reading algo parameter text.
 */
public abstract class OrderTypeUtil extends StringUtils {

    /**
     * "true", "y", "yes" and "1" (any case, surrounding blanks ignored) are true; all else false.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }

    /**
     * Splits at every separator; with skipEmpty the empty pieces are dropped. "a;;b" with ";"
     * gives [a, , b], or [a, b] with skipEmpty.
     */
    public static List<String> split(String str, String separator, boolean skipEmpty) {
        List<String> result = new ArrayList<>();
        if (str == null) {
            return result;
        }
        int start = 0;
        while (true) {
            int next = str.indexOf(separator, start);
            String piece = next == -1 ? str.substring(start) : str.substring(start, next);
            if (!skipEmpty || !piece.isEmpty()) {
                result.add(piece);
            }
            if (next == -1) {
                return result;
            }
            start = next + separator.length();
        }
    }
}
