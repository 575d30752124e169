package app.callbacks;

import app.fix.AlertMessage;

/**
 * A DataCallback given as a lambda: the reply to the request goes to onReply.
 */
public interface ReplyCallback extends DataCallback {

    @Override
    void onReply(AlertMessage message);
}
