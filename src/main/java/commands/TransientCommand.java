package commands;

import app.callbacks.DataCallback;

/**
 * A command that does not outlive its connection: a new connection does not take it over.
 */
public interface TransientCommand extends DataCallback {
}
