package utils;

/**
 * The Interface ValueProvider.
 * {@link #getValue()} provides a value.
 */
public interface ValueProvider<T> {
    /**
     * Value of an object.
     *
     * @return the value object.
     */
    T getValue();
}
