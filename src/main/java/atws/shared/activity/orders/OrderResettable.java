/*
 * Contract with a single method, reset, that takes no arguments.
 */
package atws.shared.activity.orders;

public interface OrderResettable {
    void reset();
}
