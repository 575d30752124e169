/*
 * Receives a list of exchanges together with the current exchange, or an error text.
 */
package app.optionchain;

import java.util.List;

public interface ExchangesLoadCallback {
    void onLoaded(List exchanges, String currentExchange);
    void onError(String message);
}
