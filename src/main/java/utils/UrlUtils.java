package utils;

/**
 * UrlBuilder's parameter helpers, with a Boolean parameter.
 */
public abstract class UrlUtils extends UrlBuilder {

    /**
     * Appends "name=true" or "name=false"; a null value appends nothing.
     */
    public static StringBuilder appendParam(StringBuilder stringBuilder, String name, Boolean value) {
        return appendBoolean(stringBuilder, name, value);
    }
}
