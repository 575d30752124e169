package timing;

/**
 * A test of an item; the answer is a Boolean.
 */
public interface Condition {
    Object check(Object item);
}
