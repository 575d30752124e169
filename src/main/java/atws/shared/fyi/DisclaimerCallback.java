/*
 * Listener passed with a configuration save that ends the save progress state of the given
 * TradePushSettingsLogic on either reply; an error message is logged first.
 */
package atws.shared.fyi;

import feature.listeners.MessageListener;

import utils.CommonUtils2;

@SuppressWarnings("unchecked")
public class DisclaimerCallback implements MessageListener {
    private final TradePushSettingsLogic logic;

    public DisclaimerCallback(TradePushSettingsLogic _logic) {
        logic = _logic;
    }

    @Override
    public void onMessage(String error) {
        CommonUtils2.logError(error);
        unregisterSaveSection();
    }

    @Override
    public void onCode(int code) {
        unregisterSaveSection();
    }

    /**
     * Shared by both replies, so saveSection is unregistered whether the save reported an error or
     * a code.
     */
    public final void unregisterSaveSection() {
        logic.unregisterSection(logic.saveSection);
    }
}
