/*
 * Wraps the markets web app fragment in a container with an account selector, and gives each child
 * it creates the container's own arguments unchanged.
 */
package atws.activity.melneno.restapiwebapp.markets;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public final class MarketsWebAppContainerFragment extends ContainerForWebAppWithAccountSelector<MarketsWebAppFragment> {

    @Override
    public MarketsWebAppFragment createChildFragment() {
        MarketsWebAppFragment fragment = new MarketsWebAppFragment();
        fragment.setArguments(getArguments());
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "MarketsWebAppContainerFragment";
    }
}
