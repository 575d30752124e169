package app.optionchain;

/**
 * Receives the parsed GardeNorData, or an error message.
 */
public interface StrikeLoadCallback {
    void onLoaded(GardeNorData quoteStats);
    void onError(String message);
}
