/*
 * Fragment host for the impact list with split layout and the max-width limit turned off. The
 * header is removed before the content is built, and the main fragment receives the launching
 * intent's extras as its arguments.
 */
package atws.impact.list;

import android.os.Bundle;

import atws.activity.base.FragmentHostActivity;

public final class ImpactListActivity extends FragmentHostActivity {
    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        // The header must be disabled before super.onCreateContent builds the content; the list shows its own toolbar.
        disableHeader();
        super.onCreateContent(bundle);
    }

    @Override
    public ImpactListFragment createMainFragment() {
        ImpactListFragment impactListFragment = new ImpactListFragment();
        // Extras are null when the intent carries none, and they are passed through as they are.
        Bundle extras = getIntent().getExtras();
        impactListFragment.setArguments(extras);
        return impactListFragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactListActivity";
    }
}
