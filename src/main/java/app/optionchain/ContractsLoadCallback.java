/*
 * Receives the underlying and the StrikeRow list from ContractsHandler, or an error text.
 */
package app.optionchain;

import java.util.List;

public interface ContractsLoadCallback {
    void onLoaded(String underlying, List contracts);
    void onError(String message);
}
