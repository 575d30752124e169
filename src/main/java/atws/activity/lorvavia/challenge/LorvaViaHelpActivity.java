/*
 * Activity that hosts a new LorvaViaHelpHostFragment with no arguments, always allows itself to be
 * shown and reports a fixed subscription name.
 */
package atws.activity.lorvavia.challenge;

import app.lorvavia2.LorvaViaBaseActivity;

public class LorvaViaHelpActivity extends LorvaViaBaseActivity {

    private static final String SUBSCRIPTION_NAME = "LorvaViaHelpActivity";

    @Override
    public LorvaViaHelpHostFragment createHostFragment() {
        LorvaViaHelpHostFragment helpFragment = new LorvaViaHelpHostFragment();
        return helpFragment;
    }

    @Override
    public boolean isAllowedToShow() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return SUBSCRIPTION_NAME;
    }
}
