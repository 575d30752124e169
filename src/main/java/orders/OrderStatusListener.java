/*
 * Receives orders, positions, completion or an error with its fail response.
 */
package orders;

public interface OrderStatusListener {
    void onDone();

    void onError(String str, OrderFailResponse orderFailResponse);

    void onOrder(OrderSubmitMessage orderSubmitMessage);

    void onPosition(OrderData2 orderData2);
}
