/*
 * Receives a preview outcome: a parsed preview state, a failure text or a submit result.
 */
package order.state;

import orders.OrderFailResponse;

public interface OrderPreviewCallback {
    void showPreview(OrderPreviewState state);
    void onFailure(String resultText);
    void onSubmit(final String orderId, final OrderFailResponse orderFailResponse);
}
