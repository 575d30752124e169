package utils;

/**
 * The string helpers of utils.StringUtils, with split giving a StringVector and a two-part
 * concat.
 */
public abstract class TextUtils extends StringUtils {

    public static StringVector split(final String str, final String delimiter) {
        return splitToList(str, delimiter);
    }

    public static String concat(final Object o1, final Object o2) {
        return concat2(o1, o2);
    }
}
