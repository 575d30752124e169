package common;

/**
 * Equality of texts that may be null.
 */
public abstract class StringCompare {
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
