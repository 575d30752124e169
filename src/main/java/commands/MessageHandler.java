package commands;

import app.callbacks.DataCallback;

/**
 * A handler of one reply message.
 */
public interface MessageHandler extends DataCallback {
}
