/*
 * Container for the combo web app. It turns off account change, allows the account chooser only
 * when the feature flag also does, and creates its child through createLeafFragment.
 */
package atws.activity.combo.webapp;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

import utils.FeaturesHelper;

public abstract class WebAppComboContainerBaseFragment<T extends WebAppComboFragment<?>> extends ContainerForWebAppWithAccountSelector<T> {

    public abstract WebAppComboFragment createLeafFragment();

    @Override
    public boolean isAccountChangeEnabled() {
        return false;
    }

    @Override
    public boolean isAccountChooserEnabled() {
        return super.isAccountChooserEnabled() && FeaturesHelper.instance().isComboAccountChooserEnabled();
    }

    @Override
    public long getAllocationMask() {
        return 65L;
    }

    @Override
    public T createChildFragment() {
        WebAppComboFragment webComboFragment = createLeafFragment();
        // The child gets this container's own arguments, so it sees the same start parameters.
        webComboFragment.setArguments(getArguments());
        return (T) webComboFragment;
    }
}
