/*
 * Receives data rows with two Long and two String values, completion, emptiness or an error.
 */
package orders;

import java.util.Map;

public interface OrderRequestCallback {
    void onData(Map map, Long l, Long l2, String str, String str2);

    void onDone();

    void onEmpty();

    void onError(String str);
}
