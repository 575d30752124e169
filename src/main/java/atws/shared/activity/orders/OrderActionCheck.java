/*
 * Lets a caller ask whether an order action can be used right now.
 */
package atws.shared.activity.orders;

public interface OrderActionCheck {

    boolean isEnabled();
}
