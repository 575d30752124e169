package atws.shared.activity.orders;

/**
 * Type of whatever asks an order screen for a new order request (the screen itself, a preview,
 * a submit control). It declares no members: the screen builds the request from its own state.
 */
public interface OrderRequestSource {
}
