package atws.shared.activity.orders;

/**
 * The parameters an order logic passes when it asks its screen to build an order request
 * (OrderEntryCallback.buildOrderRequest).
 */
public class OrderRequestParams {
}
