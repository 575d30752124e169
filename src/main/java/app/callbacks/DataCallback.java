package app.callbacks;

import app.fix.AlertMessage;
import utils.CommonUtils2;

/**
 * Receives the server's messages for a request or a kind of message. The dispatcher calls
 * handle; the entry points below are synonyms, each passing the message on to the next, so an
 * implementation overrides the one it uses (at least one of them, or the message goes round).
 */
public interface DataCallback {

    default void handle(AlertMessage message) {
        onMessage(message);
    }

    default void onMessage(AlertMessage message) {
        onReply(message);
    }

    default void onReply(AlertMessage message) {
        onData(message);
    }

    default void onData(AlertMessage message) {
        onResponse(message);
    }

    default void onResponse(AlertMessage message) {
        process(message);
    }

    default void process(AlertMessage message) {
        handle(message);
    }

    /**
     * The request failed; by default only logged.
     */
    default void onError(String error) {
        CommonUtils2.logWarning(getName() + ": request failed: " + error);
    }

    default String getName() {
        return getClass().getSimpleName();
    }
}
