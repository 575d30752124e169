package commands;

import app.callbacks.DataCallback;

/**
 * A command that is not registered under its request id, so replies do not reach it by id.
 */
public interface NoRegisterCommand extends DataCallback {
}
