package utils;

/**
 * utils.StringUtils under the name the contract key code imports (formatWithSuffix gives
 * "conid@exchange").
 */
public abstract class ContractKeyUtils extends StringUtils {
}
