package utils;

/**
 * utils.StringUtils under the name its callers import.
 */
public abstract class StrUtils extends StringUtils {
}
