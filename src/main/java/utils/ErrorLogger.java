package utils;

/**
 * The static CommonUtils2 log calls under the name its callers import.
 */
public abstract class ErrorLogger extends CommonUtils2 {
}
