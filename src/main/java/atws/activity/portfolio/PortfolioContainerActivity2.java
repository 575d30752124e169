/*
 * Hosts the portfolio container fragment and passes page visibility, window focus and search
 * clicks to it. When the activity is open at the root, it counts as having pending work. In that
 * case the header uses the layout without back and search, and a navigation click goes to the base
 * handler. Otherwise the click acts as back.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.base.TargetProvider;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;

import java.util.ArrayList;
import java.util.List;

public abstract class PortfolioContainerActivity2 extends FragmentHostActivity implements GuardedActivity, TargetProvider, ConfigMenuSupport, PortfolioPageVisibility {
    @Override
    public boolean isPageVisible(PortfolioPageNames page, boolean allowTwsOffline) {
        // Without a main fragment, no page counts as visible.
        BasePortfolioContainerFragment frg = (BasePortfolioContainerFragment) getMainFragment();
        if (frg != null) {
            return frg.isPageVisible(page, allowTwsOffline);
        }
        return false;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public void onWindowFocusGained(boolean hasFocus) {
        super.onWindowFocusGained(hasFocus);
        ((BasePortfolioContainerFragment) getMainFragment()).onWindowFocusChanged(hasFocus);
    }

    @Override
    public int getHeaderLayoutRes() {
        return hasPendingWork() ?
                R.layout.window_title_privacy_3dot :
                R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public List getMenuItems() {
        return new ArrayList<>();
    }

    @Override
    public boolean hasPendingWork() {
        return isOpenInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        if (!hasPendingWork()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        View.OnClickListener defaultListener = super.createSearchClickListener();
        // The fragment may wrap the default listener; a null result keeps the default.
        View.OnClickListener wrappedListener = ((BasePortfolioContainerFragment) getMainFragment()).wrapClickListener(defaultListener);

        return wrappedListener != null ? wrappedListener : defaultListener;
    }
}
