/*
 * Receives an error text or an AlgoConfigResponse result.
 */
package orders;

public interface OrderEventListener {
    void onError(String str);

    void onResult(AlgoConfigResponse tradeResult);
}
