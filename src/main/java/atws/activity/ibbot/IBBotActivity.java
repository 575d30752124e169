/*
 * Hosts an IBBotFragment whose arguments are this activity's intent extras, and reports pending
 * work when those extras describe a generic entry rather than a specific bot origin.
 */
package atws.activity.ibbot;

import atws.activity.base.GuardedActivity;
import atws.activity.melneno.WebDrivenActivity;

public class IBBotActivity extends WebDrivenActivity implements GuardedActivity {

    @Override
    public IBBotFragment createMainFragment() {
        IBBotFragment fragment = new IBBotFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean hasPendingWork() {
        return IBBotFragment.isGenericEntry(getIntent().getExtras());
    }

    @Override
    public String getName() {
        return IBBotActivity.class.getSimpleName();
    }
}
