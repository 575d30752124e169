package utils;

/**
 * utils.StringUtils' concatenation helpers, with a concat of any number of parts.
 */
public abstract class StringConcat extends StringUtils {

    /**
     * The parts one after the other; a null part reads "null".
     */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
