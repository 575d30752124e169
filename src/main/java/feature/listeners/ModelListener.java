package feature.listeners;

import feature.fyi.lib.model.FyiModel;

/**
 * Adds delivery of one FyiModel entry to the message and code callbacks.
 */
public interface ModelListener extends MessageListener {
    void onModel(FyiModel.Entry entry);
}
