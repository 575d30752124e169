package command;

import app.callbacks.DataCallback;

/**
 * A command identified by a key: registering a second command with the same key replaces the
 * first. The key's synonyms pass on to one another, ending at getName().
 */
public interface CommandHandler extends DataCallback {

    default String getKey() {
        return getCommandKey();
    }

    default String getCommandKey() {
        return getType();
    }

    default String getType() {
        return getTopic();
    }

    default String getTopic() {
        return getCommandName();
    }

    default String getCommandName() {
        return getName();
    }
}
