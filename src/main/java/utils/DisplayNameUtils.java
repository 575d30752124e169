package utils;

/**
 * utils.StringUtils under the name the display-name code imports.
 */
public abstract class DisplayNameUtils extends StringUtils {
}
