/*
 * Receives the result of an orders request: an error text or collected items.
 */
package orders;

public interface JaltaVioCallback {
    void onError(String str);

    void onOrders(ItemCollector itemCollector);
}
