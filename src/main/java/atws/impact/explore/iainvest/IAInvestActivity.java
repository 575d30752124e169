/*
 * Toolbar-hosted web app activity that builds its main fragment from the launching intent's
 * extras, opts into theming, and reports no pending work and a false impact-app flag.
 */
package atws.impact.explore.iainvest;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;

public final class IAInvestActivity extends RestWebAppToolbarActivity {
    @Override
    public IAInvestFragment createMainFragment() {
        IAInvestFragment newFragment = new IAInvestFragment();
        // The intent extras are forwarded unchanged, so the fragment reads whatever the caller put
        // in the intent; when there are no extras the fragment gets null arguments.
        newFragment.setArguments(getIntent().getExtras());
        return newFragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public String getLogTag() {
        return "IAInvestActivity";
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }
}
