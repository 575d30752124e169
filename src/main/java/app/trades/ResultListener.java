package app.trades;

/**
 * Listener for trade result events.
 */
public interface ResultListener {

    /**
     * Called when a result is received.
     *
     * @param result the received result
     */
    void onResult(TradeResult result);

    /**
     * Called when an error is reported during result processing.
     *
     * @param errorMessage the error message
     */
    void onError(String errorMessage);
}
