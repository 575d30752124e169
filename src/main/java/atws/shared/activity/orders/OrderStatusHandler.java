/*
 * Takes an order type to apply, optionally ignoring the current one, and reports an action code.
 */
package atws.shared.activity.orders;

import orders.OrderTypeSpec;

public interface OrderStatusHandler {

    public abstract void applyOrder(OrderTypeSpec orderType, boolean ignoreCurrent);

    public abstract char getActionCode();

}
