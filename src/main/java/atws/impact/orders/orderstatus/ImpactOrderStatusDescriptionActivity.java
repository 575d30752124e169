/*
 * Shows a single order status description fragment in a themeable, transparent host with a
 * back-style header. The toolbar's navigation view is wired to onBackPressed after the content is
 * created; nothing is wired when the toolbar or its navigation view is absent.
 */
package atws.impact.orders.orderstatus;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

public final class ImpactOrderStatusDescriptionActivity extends FragmentHostActivity {

    /**
     * Shared click target for the toolbar navigation view; the view argument is ignored and the
     * activity's back handling runs.
     */
    public static final void onNavigationClicked(ImpactOrderStatusDescriptionActivity activity, View view) {
        activity.onBackPressed();
    }

    @Override
    public ImpactOrderStatusDescriptionFragment createMainFragment() {
        return new ImpactOrderStatusDescriptionFragment();
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isCustomTitleAllowed() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // The activity is captured in a local so the listener lambda can pass it to the static
        // handler.
        ImpactOrderStatusDescriptionActivity activity = this;
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            View navigationView = toolbar.getNavigationView();
            if (navigationView != null) {
                navigationView.setOnClickListener(v -> onNavigationClicked(activity, v));
            }
        }
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "ImpactOrderStatusDescriptionActivity";
    }
}
