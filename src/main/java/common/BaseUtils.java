package common;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app.logging.StringUtils checks under the name their callers import, with a few more.
 */
public abstract class BaseUtils extends StringUtils {

    /**
     * True only for an explicit false: null is not false.
     */
    public static boolean isFalse(Boolean value) {
        return value != null && !value;
    }

    /**
     * The text itself, or "" for null.
     */
    public static String toNotNullString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The pieces between the separators; with skipEmpty the empty ones are left out. "a::b"
     * split at ":" gives [a, , b], or [a, b] with skipEmpty.
     */
    public static List<String> split(String text, String separator, boolean skipEmpty) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        int start = 0;
        while (true) {
            int next = text.indexOf(separator, start);
            String piece = next < 0 ? text.substring(start) : text.substring(start, next);
            if (!skipEmpty || !piece.isEmpty()) {
                result.add(piece);
            }
            if (next < 0) {
                return result;
            }
            start = next + separator.length();
        }
    }
}
