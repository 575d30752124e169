package orders;

/**
 * Receives account info, or an error message when the request fails.
 */
public interface RawOrdersListener {
    void onData(AccountInfo accountInfo);

    void onError(String str);
}
