/*
 * Challenge activity variant that is transparent, never auto-starts and always reports LorvaVia as
 * enabled. It restores saved state only while Control's connected flag is set, and otherwise
 * behaves as LorvaViaChallengeActivity.
 */
package atws.activity.lorvavia.challenge;

import control.Control;

public class LorvaViaChallengeActivitySingleInstance extends LorvaViaChallengeActivity {

    private static final String SUBSCRIPTION_NAME = "LorvaViaChallengeActivitySingleInstance";

    @Override
    public boolean shouldAutoStartup() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean shouldRestoreState() {
        return Control.getInstance().isConnectedFlag();
    }

    @Override
    public boolean isLorvaViaEnabled() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return SUBSCRIPTION_NAME;
    }
}
