package control;

/**
 * Choice among the names of an item.
 */
public abstract class NameUtils {

    /** The first name with non-blank text, else the second (which may be blank or null). */
    public static String firstNonBlank(String first, String second) {
        return first != null && !first.trim().isEmpty() ? first : second;
    }
}
