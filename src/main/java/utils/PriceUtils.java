package utils;

/**
 * utils.StringUtils under the name the price code imports (extractNumber).
 */
public abstract class PriceUtils extends StringUtils {
}
