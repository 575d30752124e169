/*
 * Callback with a single method, refreshOrder, that takes no arguments.
 */
package atws.shared.activity.orders;

public interface OrderRefreshListener {

    void refreshOrder();

}
