/*
 * Account-selector container that hosts a ForecastMarkets2WebAppFragment, passing its own
 * arguments to the child. The device counts as allowed only when both the container and the child
 * allow it.
 */
package atws.activity.melneno.restapiwebapp.forecast.v2;

import androidx.annotation.NonNull;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public final class ForecastMarkets2ContainerFragment extends ContainerForWebAppWithAccountSelector<ForecastMarkets2WebAppFragment> {

    @Override
    public ForecastMarkets2WebAppFragment createChildFragment() {
        ForecastMarkets2WebAppFragment f = new ForecastMarkets2WebAppFragment();
        f.setArguments(getArguments());
        return f;
    }

    @Override
    public boolean isDeviceAllowed() {
        // A missing child means the device is reported as not allowed.
        return super.isDeviceAllowed()
                && currentFragment != null && currentFragment.isDeviceAllowed();
    }

    @NonNull
    @Override
    public String getSubscriptionName() {
        return "ForecastMarkets2ContainerFragment";
    }
}
