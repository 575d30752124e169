/*
 * Hosts the portfolio container screen. It builds a PortfolioContainerFragment from the launching
 * intent's extras and lets that fragment supply the menu items, falling back to the parent's list
 * while no main fragment is attached.
 */
package atws.activity.portfolio;

import atws.util.RootActivity;

import java.util.List;

public class PortfolioContainerActivity extends PortfolioContainerActivity2 {

    @Override
    public PortfolioContainerFragment createMainFragment() {
      final PortfolioContainerFragment fragment = new PortfolioContainerFragment();
      fragment.setArguments(getIntent().getExtras() );
      return fragment;
    }

    @Override
    public List getMenuItems() {
        // The parent's list is computed first but returned only when there is no main fragment
        // yet.
        final List  menuItems = super.getMenuItems();
        final PortfolioContainerFragment activeFragment = (PortfolioContainerFragment) getMainFragment();
        return activeFragment != null ? activeFragment.getMenuItems() : menuItems;
    }

    @Override
    public RootActivity getTarget() {
        return new RootActivity(PortfolioContainerActivity.class);
    }

    @Override
    public String getScreenName() {
        return "PortfolioContainerActivity";
    }
}
