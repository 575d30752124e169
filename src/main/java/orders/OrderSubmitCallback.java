/*
 * Receives data rows, single order items, completion or errors, and exposes a request id.
 */
package orders;

import java.util.Map;

public interface OrderSubmitCallback {
    void onData(Map map, Long l, Long l2, String str, String str2);

    void onDone();

    void onError(String str);

    Long getRequestId();

    void onItem(OrderMessage orderMessage);
}
