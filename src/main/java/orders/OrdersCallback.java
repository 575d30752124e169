/*
 * Receives an error or a list of numbers with a boolean flag.
 */
package orders;

import java.util.List;

public interface OrdersCallback {
    void onError(String str);

    void onOrders(List<? extends Number> list, boolean z);
}
