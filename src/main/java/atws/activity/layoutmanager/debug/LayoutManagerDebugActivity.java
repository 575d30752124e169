/*
 * Activity that hosts, as its main fragment, a LayoutManagerDebugFragment made through that
 * fragment's factory. Its navigation menu button acts as back, and it reports a fixed subscription
 * name.
 */
package atws.activity.layoutmanager.debug;

import android.view.View;

import atws.activity.base.FragmentHostActivity;

public final class LayoutManagerDebugActivity extends FragmentHostActivity {

    @Override
    public LayoutManagerDebugFragment createMainFragment() {
        return LayoutManagerDebugFragment.factory.newInstance();
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public String getSubscriptionName() {
        return "LayoutManagerDebugActivity";
    }
}
