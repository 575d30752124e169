package app.trades;

/**
 * Listener for updates on executed trades.
 */
public interface TradeListener {

    /**
     * Called when a new trade event is received.
     *
     * @param trade the received trade
     */
    void onTrade(Trade trade);

    /**
     * Called when an error is reported during trade updates.
     *
     * @param errorMessage error string
     */
    void onError(String errorMessage);
}
