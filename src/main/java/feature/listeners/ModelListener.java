package feature.listeners;

import feature.fyi.lib.model.DeliveryPrefs;

/**
 * Adds delivery of the delivery-preferences model to the message and code callbacks.
 */
public interface ModelListener extends MessageListener {
    void onModel(DeliveryPrefs.Model entry);
}
