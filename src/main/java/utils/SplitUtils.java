package utils;

/**
 * utils.StringUtils under the name its split callers use.
 */
public abstract class SplitUtils extends StringUtils {
}
