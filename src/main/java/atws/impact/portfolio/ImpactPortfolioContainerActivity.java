/*
 * Hosts the Impact portfolio container fragment, which is given the launching intent's extras.
 * After each resume setup, the header title and layout are taken from that fragment. Back is
 * allowed only when there is pending work, the base class allows it, and the fragment permits
 * restoring.
 */
package atws.impact.portfolio;

import atws.activity.portfolio.PortfolioContainerActivity2;
import atws.app.R;
import atws.util.RootActivity;

public class ImpactPortfolioContainerActivity extends PortfolioContainerActivity2 {

    @Override
    public ImpactPortfolioContainerFragment createMainFragment() {
        ImpactPortfolioContainerFragment fragment = new ImpactPortfolioContainerFragment();
        // The fragment gets the intent extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        // The header is set after the base resume setup so the fragment's current title and title
        // layout are shown.
        setHeader(((ImpactPortfolioContainerFragment) getMainFragment()).getTitle(),
                ((ImpactPortfolioContainerFragment) getMainFragment()).getTitleLayoutRes());
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_window_title_portfolio_container;
    }

    @Override
    public RootActivity getTarget() {
        // The root target points back to this activity class.
        return new RootActivity(ImpactPortfolioContainerActivity.class);
    }

    @Override
    public boolean isBackAllowed() {
        // All three conditions must hold; the fragment is asked only when the first two pass.
        return hasPendingWork() && super.isBackAllowed()
                && ((ImpactPortfolioContainerFragment) getMainFragment()).isRestoreAllowedForFragment();
    }

    @Override
    public String getScreenName() {
        return "ImpactPortfolioContainerActivity";
    }
}
