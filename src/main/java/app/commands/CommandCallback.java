package app.commands;

import app.callbacks.DataCallback;

/**
 * A command that stands for the caller's own callback object (the orders of a light order
 * subscription, for instance).
 */
public interface CommandCallback extends DataCallback {
}
