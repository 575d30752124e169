/*
 * Impact variant of the forecast markets container. It creates the same child fragment with the
 * container's arguments and uses an ImmediateAccountChoicerCallback, built from this container and
 * its model, as the fragment helper.
 */
package atws.activity.melneno.restapiwebapp.forecast.v2;

import androidx.annotation.NonNull;

import atws.activity.base.BaseFragmentLogic;
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public final class ImpactForecastMarkets2ContainerFragment extends ImpactContainerForWebAppWithAccountSelector<ForecastMarkets2WebAppFragment> {

    @Override
    public ForecastMarkets2WebAppFragment createChildFragment() {
        ForecastMarkets2WebAppFragment f = new ForecastMarkets2WebAppFragment();
        f.setArguments(getArguments());
        return f;
    }

    @Override
    public BaseFragmentLogic createFragmentHelper() {
        // This helper replaces the default fragment logic, so account choices go through the
        // Impact callback.
        return new ImpactContainerForWebAppWithAccountSelector.ImmediateAccountChoicerCallback(this, getModel2());
    }

    @NonNull
    @Override
    public String getSubscriptionName() {
        return "ImpactForecastMarkets2ContainerFragment";
    }
}
