/*
 * Receives exchanges, the current exchange, the ExpirationData list and the matched current item,
 * or an error text.
 */
package app.optionchain;

import java.util.List;

public interface ExpirationsLoadCallback {
    void onLoaded(List exchanges, String currentExchange, List expirations, ExpirationData currentExpiration);
    void onError(String message);
}
