/*
 * Names its logger and returns a new LorvaViaDebugHostFragment whenever the base activity asks for
 * its host fragment.
 */
package atws.activity.lorvavia.debug;

import app.lorvavia2.LorvaViaBaseActivity;

/**
 * Activity whose only content is LorvaViaDebugHostFragment.
 */
public class LorvaViaDebugActivity extends LorvaViaBaseActivity {
    @Override
    public String loggerName() {
        return "LorvaViaDebugActivity";
    }

    @Override
    public LorvaViaDebugHostFragment createHostFragment() {
        return new LorvaViaDebugHostFragment();
    }
}
