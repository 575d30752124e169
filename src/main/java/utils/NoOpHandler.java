/*
 * A ValueHandler whose handle does nothing, with a shared INSTANCE for callers.
 */
package utils;

public class NoOpHandler implements ValueHandler {

    public static final NoOpHandler INSTANCE = new NoOpHandler();

    @Override
    public void handle(Object key, ObjectComparator comparator) {
    }
}
