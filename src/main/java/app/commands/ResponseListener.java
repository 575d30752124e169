package app.commands;

import app.callbacks.DataCallback;

/**
 * A processor of responses the server sends without a request of its own (market data, for
 * instance).
 */
public interface ResponseListener extends DataCallback {
}
