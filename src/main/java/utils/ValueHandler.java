/*
 * A callback handed an old value together with an ObjectComparator.
 */
package utils;

public interface ValueHandler {
    void handle(Object oldValue, ObjectComparator objectComparator);
}
