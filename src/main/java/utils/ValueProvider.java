package utils;

/**
 * The Interface ValueProvider.
 * {@link #getValue()} provides a value.
 */
public interface ValueProvider {
    /**
     * Value of an object.
     *
     * @return the value object.
     */
    Object getValue();
}
