/*
 * Parent fragment that owns one child web app fragment and a ContainerSubscription holding the
 * chosen account. onViewReady reuses the child registered under the tag childWebappFragment or
 * creates and adds a new one, then writes the selected account id and the account-change flag into
 * the child's arguments. Account changes arrive through accountListener, which stores the resolved
 * account in the subscription, then passes it to the child and then to onAccountSelected. Most
 * menu, dialog, navigation, toolbar and intent calls go to currentFragment while it exists, and
 * otherwise fall back to this class or the RootContainerFragment defaults. Subclasses supply the
 * child, say whether the account selector is required, and may swap the account.
 */
package atws.activity.melneno.restapiwebapp.common;

import account.Account;
import account.AccountFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import atws.activity.base.BaseFragment;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.SharedBaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.CommonUtils2;
import utils.OptionalValue;

public abstract class BaseContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment<?>>
        extends BaseFragment<BaseContainerForWebAppWithAccountSelector.ContainerSubscription>
        implements ConfigMenuSupport, RootContainerActivity.RootContainerFragment, IAccountChooserProvider {
    /**
     * Set in onViewReady and null before it, so each forwarding method checks it first.
     */
    public ChildFragmentType currentFragment;

    /**
     * A final field, so getAccountListener always hands out the same listener instance.
     */
    public final AccountFilter accountListener = this::onAccountChanged;

    /**
     * The order is: store in the subscription, tell the child, then call the subclass hook. A
     * missing subscription only logs a warning; the child and the hook still get the account.
     */
    private void onAccountChanged(Account account) {
        Account newAccount = resolveAccount(account);

        ContainerSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setAccount(newAccount);
        } else {
            getLog().warning(".m_accountListener can't set new account due subscription is null");
        }

        if (currentFragment != null) {
            currentFragment.accountSelected(newAccount);
        }

        onAccountSelected(newAccount);
    }

    public void forwardLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (currentFragment != null) {
            currentFragment.onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    public void forwardIntent(Intent intent) {
        if (currentFragment != null) {
            currentFragment.handleNewIntent(intent);
        }
    }

    /**
     * Passes the dialog action to the child web app fragment when there is one.
     */
    @Override
    public boolean onDialogAction(int type, Dialog dlg, Bundle result) {
        if (currentFragment != null) {
            return currentFragment.onDialogAction(type, dlg, result);
        }
        return super.onDialogAction(type, dlg, result);
    }

    public void onChildViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Hook through which subclasses replace the account the listener received. By default the
     * account passes through unchanged.
     */
    public Account resolveAccount(Account account) {
        return account;
    }

    /**
     * Delegates onResumeFragment() to the child fragment
     */
    @Override
    public void onResumeFragment() {
        if (currentFragment != null) {
            currentFragment.onResumeFragment();
        }
    }

    @Override
    public boolean isSearchVisible() {
        if (currentFragment != null) {
            return currentFragment.isSearchVisible();
        }
        return RootContainerActivity.RootContainerFragment.super.isSearchVisible();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Only makes sure the subscription exists; the child is created later, in onViewReady.
        ensureSubscription();
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // The second create entry point runs the same setup.
        onCreateGuarded(savedInstanceState);
    }

    /**
     * A new intent for the screen goes to the web app shown in it.
     */
    public void handleNewIntent(android.content.Intent intent) {
        if (currentFragment != null) {
            currentFragment.handleNewIntent(intent);
        }
    }

    /**
     * The search of the toolbar: a screen with its own search opens it and answers true.
     */
    public boolean startInlineSearch(Activity activity) {
        return false;
    }

    @Override
    public boolean isNavigationOverridden(Activity activity) {
        // Navigation counts as overridden only when a subclass's startInlineSearch opens a search
        // and answers true.
        return startInlineSearch(activity);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getRootView();
        // An existing root view is reused instead of inflating getLayoutId2() again.
        return view != null ? view : inflater.inflate(getLayoutId2(), container, false);
    }

    public abstract ChildFragmentType createChildFragment();


    @Override
    public boolean shouldShowMenu() {
        // No child means no menu.
        return currentFragment != null && currentFragment.shouldShowMenu();
    }

    @Override
    public Dialog createDialog(int type, Bundle args, Activity activity) {
        if (currentFragment != null) {
            return currentFragment.createDialog(type, args, activity);
        }
        return super.createDialog(type, args, activity);
    }

    @Override
    public ContainerSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... arguments) {
        return new ContainerSubscription(key);
    }

    @Override
    public void setLoading(boolean loading) {
        if (currentFragment != null) {
            // The loading state goes to the child when one exists, and otherwise to this
            // fragment's own handling.
            currentFragment.setLoading(loading);
        } else {
            super.setLoading(loading);
        }
    }

    @Override
    public TwsToolbar.NavDefaultDrawable getNavDrawable(TwsToolbar toolbar) {
        if (currentFragment != null) {
            return currentFragment.getNavDrawable(toolbar);
        }
        return RootContainerActivity.RootContainerFragment.super.getNavDrawable(toolbar);
    }

    @Override
    public boolean isNotImpactApp() {
        // False while there is no child.
        return currentFragment != null && currentFragment.isNotImpactApp();
    }

    @Override
    public boolean isNavigationEnabled() {
        if (currentFragment != null) {
            return currentFragment.isNavigationEnabled();
        }
        return RootContainerActivity.RootContainerFragment.super.isNavigationEnabled();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        // Instantiate and attach child fragment
        Fragment childFragment = getChildFragmentManager().findFragmentByTag("childWebappFragment");
        // A child that the fragment manager restored under this tag is reused, so recreation does
        // not add a second one.
        if (childFragment != null) {
            currentFragment = (ChildFragmentType) childFragment;
        } else {
            currentFragment = createChildFragment();
            // The commit runs at once and is allowed after state is saved, so the child is in
            // place before its arguments are edited below.
            getChildFragmentManager().beginTransaction()
                    .add(getContainerId(), currentFragment, "childWebappFragment")
                    .commitNowAllowingStateLoss();
        }
        Bundle arguments = currentFragment.getArguments();
        // A child created without arguments gets a fresh Bundle.
        if (arguments == null) {
            arguments = new Bundle();
        }

        Account selectedAccount = getSelectedAccount();
        // The key is stored as null when no account is selected.
        arguments.putString("account.selected.allocation", selectedAccount != null ? selectedAccount.getAccountId() : null);

        // The child learns whether this container follows account changes.
        arguments.putBoolean("account.app.change", isAccountChangeEnabled());

        currentFragment.setArguments(arguments);

        // Subclass hook that runs after the child is attached and its arguments are set.
        onChildViewCreated(view, savedInstanceState);
    }

    /**
     * Holder view that the child is added into in onViewReady.
     */
    public int getContainerId() {
        return R.id.web_app_fragment_holder;
    }

    public OptionalValue getWebAppHelper() {
        if (currentFragment != null) {
            return currentFragment.getWebAppHelper();
        }
        // An empty OptionalValue without a child.
        return OptionalValue.empty();
    }

    @Override
    public List getMenuItems() {
        List result = new ArrayList<>();
        // Always a new list: a copy of the child's items, or empty when there is no child or it
        // returns null.
        List currentMenu = currentFragment != null
                ? currentFragment.getMenuItems()
                : null;
        if (currentMenu != null) {
            result.addAll(currentMenu);
        }
        return result;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Both this fragment and the child receive the result, this fragment first.
        super.onActivityResult2(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult2(requestCode, resultCode, data);
        }
    }

    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        // Views missing from this fragment are looked up in the child.
        if (view == null) {
            SharedBaseFragment fragment = currentFragment;
            if (fragment != null) {
                view = fragment.findViewById(id);
            }
        }
        return view;
    }

    @Override
    public boolean canNavigateAwayFromFragment() {
        if (currentFragment != null) {
            return currentFragment.canNavigateAwayFromFragment();
        }
        return RootContainerActivity.RootContainerFragment.super.canNavigateAwayFromFragment();
    }

    @Override
    public boolean shouldRefreshOnResume() {
        if (currentFragment != null) {
            return currentFragment.handleBackPress();
        }
        return RootContainerActivity.RootContainerFragment.super.shouldRefreshOnResume();
    }

    @Override
    public boolean isDrawerAllowed() {
        // The drawer is always allowed when the account selector is required. Otherwise the child
        // decides, or the interface default when there is no child.
        if (!isAccountSelectorRequired()) {
            if (currentFragment != null ? !currentFragment.isDrawerAllowed() : !RootContainerActivity.RootContainerFragment.super.isDrawerAllowed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isFeedbackHidden() {
        return currentFragment != null
                ? currentFragment.isFeedbackHidden()
                : RootContainerActivity.RootContainerFragment.super.isFeedbackHidden();
    }

    @Override
    public boolean canRestoreState(FragmentActivity activity, Bundle args) {
        if (currentFragment != null) {
            return currentFragment.canRestoreState(activity, args);
        }
        return RootContainerActivity.RootContainerFragment.super.canRestoreState(activity, args);
    }

    @Override
    public String getTitle() {
        // The title stays empty until a child exists.
        return currentFragment != null
                ? currentFragment.getTitle()
                : "";
    }

    /**
     * Subclasses can return false to keep the subscription's account rather than follow the
     * current one. The value also reaches the child as account.app.change.
     */
    public boolean isAccountChangeEnabled() {
        return true;
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        if (currentFragment != null) {
            return currentFragment.onNavMenuClick(view);
        }
        return RootContainerActivity.RootContainerFragment.super.onNavMenuClick(view);
    }

    public ChildFragmentType getCurrentFragment() {
        return currentFragment;
    }

    public final AccountFilter getAccountListener() {
        return accountListener;
    }

    public List getLinkedItems() {
        // REST web app children supply their own URL list. Other children use the display rules
        // from this container's arguments. The result is null when those give no params or there
        // is no child.
        if (currentFragment instanceof RestWebAppFragment) {
            return (((RestWebAppFragment<?>) currentFragment).getUrlList());
        } else if (currentFragment != null) {
            WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
            if (params != null) {
                return params.getDisplayRules();
            }
        }
        return null;
    }

    // The current account wins over the one kept by the subscription when account changes are followed.
    public Account getSelectedAccount() {
        ContainerSubscription subscription = getSubscription();
        Account subscriptionAccount = subscription != null ? subscription.getAccount() : null;
        Account currentAccount = Control.getInstance().getCurrentAccount();
        // Accounts are compared by reference. Example: with change enabled, the subscription holds
        // A and Control now reports B, so B is returned. With change disabled, the subscription's
        // account wins, and the current one is used only when the subscription holds none.
        if (isAccountChangeEnabled() && currentAccount != subscriptionAccount) {
            return currentAccount;
        }
        if (subscriptionAccount != null) {
            return subscriptionAccount;
        }
        return currentAccount;
    }

    /**
     * The account the screen opens with; subclasses check it and fall back to their own choice.
     */
    public Account resolveSelectedAccount() {
        return getSelectedAccount();
    }

    public int getLayoutId2() {
        return R.layout.imp_dashboard;
    }

    public abstract boolean isAccountSelectorRequired();

    public void onAccountSelected(Account account) {
        //do nothing  stub to override in the derived classes
    }

    //--- Container Subscription

    public static class ContainerSubscription extends BaseSubscription {
        /**
         * Starts true only when the allocation holder already has entries at creation.
         */
        public final MutableLiveData<Boolean> hasAccountFlag = new MutableLiveData<>(!Control.getInstance().getAllocationHolder().isEmpty());
        public Account account;

        public ContainerSubscription(BaseSubscription.SubscriptionKey key) {
            super(key, true);
        }

        /**
         * The observer receives flag changes while the owner's lifecycle allows.
         */
        public final void observeFlag(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
            hasAccountFlag.observe(lifecycleOwner, observer);
        }

        @Override
        public String getLogName() {
            return "ContainerSubscription";
        }

        /**
         * Attach, detach, show and hide are all empty, since this subscription only keeps the
         * account and the flag.
         */
        @Override
        public void onAttach(Activity activity) {
            // do nothing
        }

        @Override
        public void onDetach(Activity activity) {
            // do nothing
        }

        public void setAccount(Account account) {
            this.account = account;
        }

        public Account getAccount() {
            return account;
        }

        public void updateFlag(boolean hasAccountsFromPrevState) {
            // A null flag value is treated as equal to the passed one, so nothing changes.
            Boolean current = CommonUtils2.valueOrDefaultBoolean(hasAccountFlag.getValue(), hasAccountsFromPrevState);
            // Updates only when the flag differs. For example, flag true and passed false sets
            // false; flag false and passed true sets true only if allocations exist now.
            if (current == hasAccountsFromPrevState) {
                return;
            }
            hasAccountFlag.setValue(hasAccountsFromPrevState && !Control.getInstance().getAllocationHolder().isEmpty());
        }

        @Override
        public void onShow() {
            //do nothing
        }

        @Override
        public void onHide() {
            //do nothing
        }
    }
}
