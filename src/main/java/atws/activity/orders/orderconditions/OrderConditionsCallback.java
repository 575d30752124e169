/*
 * Callback with a single hook, onRefresh, for order conditions.
 */
package atws.activity.orders.orderconditions;

public interface OrderConditionsCallback {
    void onRefresh();
}
