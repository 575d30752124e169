/*
 * Null-tolerant string ordering and emptiness checks, plus a positivity test.
 */
package app.util;

public abstract class StringUtils {
    public static int compareNullSafe(String str1, String str2) {
        if (str1 == null) {
            // Null sorts before any non-null string, and two nulls compare equal.
            return str2 == null ? 0 : -1;
        }
        if (str2 == null) {
            return 1;
        }
        return str1.compareTo(str2);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isPositive(int expirationDays) {
        // Integer.MAX_VALUE is rejected along with zero and negatives, so only 1 through
        // 2,147,483,646 pass.
        return (expirationDays > 0 && expirationDays != Integer.MAX_VALUE);
    }
}
