package utils;

/**
 * The static CommonUtils2 log facade under the name the order and link screens import.
 */
public abstract class Logger extends CommonUtils2 {
}
