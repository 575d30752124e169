/*
 * Adds delivery of a BalanceCallback to the message and code callbacks.
 */
package feature.listeners;

import feature.fyi.lib.model.BalanceCallback;

public interface ItemListener extends MessageListener {
    void onItem(BalanceCallback balanceCallback);
}
