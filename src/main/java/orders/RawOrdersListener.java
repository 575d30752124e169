/*
 * Receives OrderMessage2 data or an error text.
 */
package orders;

public interface RawOrdersListener {
    void onData(OrderMessage2 accountInfo);

    void onError(String str);
}
