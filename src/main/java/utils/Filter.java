package utils;

/**
 * A Filter2 under the name the order destination filters use.
 */
public interface Filter extends Filter2 {
}
