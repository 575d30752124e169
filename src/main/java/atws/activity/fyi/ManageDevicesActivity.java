/*
 * Activity hosting a single ManageDevicesFragment in a themeable, non-split layout with a
 * back-style header. After the base content is created, the toolbar's navigation view, when both
 * exist, is wired to onBackPressed, so tapping it acts like the system back button.
 */
package atws.activity.fyi;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

public final class ManageDevicesActivity extends FragmentHostActivity {
    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_noom_back;
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public ManageDevicesFragment createMainFragment() {
        return new ManageDevicesFragment();
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        TwsToolbar toolbar = getToolbar();
        // Either the toolbar or its navigation view may be missing, and then no click handler is
        // set.
        if (toolbar != null) {
            View navigationView = toolbar.getNavigationView();
            if (navigationView != null) {
                navigationView.setOnClickListener(view -> onNavigationClickStatic(ManageDevicesActivity.this, view));
            }
        }
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "ManageDevicesActivity";
    }

    /**
     * The clicked view is not used; only the activity's back handling runs.
     */
    public static final void onNavigationClickStatic(ManageDevicesActivity activity, View view) {
        activity.onBackPressed();
    }
}
