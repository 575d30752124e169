/*
 * Receives the ChainInfo built by SingleValueHandler, or an error text.
 */
package app.optionchain;

public interface ObjectLoadCallback {
    void onLoaded(ChainInfo quoteStats);
    void onError(String message);
}
