/*
 * Hosts an ImpactLegalFragment in the REST web-app toolbar activity, with a themeable window, the
 * window_title_nofyi_back header layout, isImpactApp reporting false and a fixed subscription
 * name.
 */
package atws.impact.legal;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;

public final class ImpactLegalActivity extends RestWebAppToolbarActivity {

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public ImpactLegalFragment createMainFragment() {
        return new ImpactLegalFragment();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactLegalActivity";
    }
}
