/*
 * Root container fragment that embeds the forecast markets web app beneath an account selector.
 * Its helper logic is an ImmediateAccountChoicerCallback built from this fragment and getModel2(),
 * and its child is created fresh with arguments from the fragment factory.
 */
package atws.impact.forecast;

import atws.activity.base.BaseFragmentLogic;
import atws.activity.base.DefaultFlags;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.forecast.v1.ForecastMarketsWebAppFragment;
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public final class ImpactForecastContainerFragment extends ImpactContainerForWebAppWithAccountSelector<ForecastMarketsWebAppFragment<?>> implements RootContainerActivity.RootContainerFragment, DefaultFlags {
    @Override
    public boolean isDeviceAllowed() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "ImpactForecastContainerFragment";
    }

    @Override
    public BaseFragmentLogic createFragmentHelper() {
        return new ImpactContainerForWebAppWithAccountSelector.ImmediateAccountChoicerCallback(this, getModel2());
    }

    @Override
    public ForecastMarketsWebAppFragment<?> createChildFragment() {
        ForecastMarketsWebAppFragment<?> f = new ForecastMarketsWebAppFragment<>();
        // Both factory inputs are null, so the child's arguments come only from the factory and
        // not from this container's own arguments.
        f.setArguments(ForecastMarketsWebAppFragment.factory.createArguments(null, null));
        return f;
    }
}
