/*
 * A single-method callback that receives an order record and a Double value.
 */
package app.orders.callbacks;

import orders.OrderRecord;

public interface PriceChangeCallback {
    void onPriceChanged(OrderRecord orderRecord, Double d);
}
