/*
 * Balances web app fragment with an account selector, run as the
 * WebAppType.IServer_AccountSupport_SSO_JSI web app over a BalancesWebAppSubscription. Instances
 * are made by newInstance and kept across activity recreation. The account chooser is found, shown
 * and hidden through the IAccountChooserProvider helpers. The menu is enabled by privacy mode or
 * extended logging, and a privacy mode item is appended to the base items.
 */
package atws.activity.melneno.restapiwebapp.balances;

import android.os.Bundle;

import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.web.WebAppParams;
import atws.util.UiUtil;

import balances.BalancesWebAppSubscription;

import control.AllowedFeatures;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

public class BalancesWebAppFragment extends RestWebAppFragment<BalancesWebAppSubscription> implements ConfigMenuSupport, IAccountChooserProvider {
    /**
     * The container passes its own arguments here and later adds the selected account and the
     * account-change flag to them in onViewReady.
     */
    public static BalancesWebAppFragment newInstance(Bundle arguments) {
        BalancesWebAppFragment fragment = new BalancesWebAppFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.scrolling_web_driven_layout;
    }

    @Override
    public boolean shouldShowMenu() {
        // Either privacy mode being allowed or extended logging being on turns the menu on.
        return AllowedFeatures.privacyMode.isAllowed(true) || ConfigStorage.instance.isExtendedLog();
    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }

    @Override
    public boolean isAccountSelectorEnabled() {
        return true;
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        return IAccountChooserProvider.findAccountChooser(this);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Called after the base creation so that the instance survives activity recreation instead
        // of being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public boolean isFeedbackHidden() {
        return false;
    }

    @Override
    public boolean hasNavBar() {
        return true;
    }

    @Override
    public List getMenuItems() {
        // The privacy item goes after the base items. It gets the activity through a method
        // reference, not a stored instance.
        List list = super.getMenuItems();
        UiUtil.addPrivacyModeItem(this::getBaseActivity, list, getLog());
        return list;
    }

    @Override
    public String getLogName() {
        return "BalancesWebAppFragment";
    }

    @Override
    public BalancesWebAppSubscription createWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new BalancesWebAppSubscription(key, params);
    }

    @Override
    public StateFlags getAccountFilter() {
        return StateFlags.COMPACT;
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        IAccountChooserProvider.setAccountChooserVisibility(this, visible);
    }
}
