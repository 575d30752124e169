package network;

/**
 * Told when a message given to Control could not be sent.
 */
public interface MessageCallback {

    void onError(String message);
}
