/*
 * Holds the balances web app fragment, created from this container's own arguments, inside the
 * shared account-selector container, and reports a fixed allocation mask of 4.
 */
package atws.activity.melneno.restapiwebapp.balances;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

/**
 * This container holds the balances web app fragment.
 * Provides account selector.
 */
public class BalancesContainerFragment extends ContainerForWebAppWithAccountSelector<BalancesWebAppFragment> {

    @Override
    public BalancesWebAppFragment createChildFragment() {
        return BalancesWebAppFragment.newInstance(getArguments());
    }

    @Override
    public long getAllocationMask() {
        return 4L;
    }

    @Override
    public String getLogName() {
        return "BalancesContainerFragment";
    }
}
