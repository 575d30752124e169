/*
 * Hosts a web-driven child fragment under an account chooser panel and keeps the chosen account in
 * step with the app. onChildViewCreated builds the panel, or a login watermark instead, and ties
 * the panel's visibility to a subscription flag. onResumeGuarded then calls initAccountChooser,
 * which seeds the selection and, when account change is enabled, registers the account listener
 * that onRefreshed later removes. chooserController is the shared state: clearRootView nulls it,
 * and the methods that touch the panel check it for null first. getAllocationMask decides which
 * accounts are allowed and which account is the fallback selection.
 */
package atws.activity.melneno.restapiwebapp.common;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.LoginTypeWatermarkView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

public abstract class ContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment<?>> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {

    /**
     * Set only by setupAccountChooser and cleared by clearRootView, so it stays null when the
     * chooser is disabled or the view is gone.
     */
    public AccountChoicerPanel chooserController;

    /**
     * Filled by initAccountChooser and returned by getAccountChooserView; clearRootView does not
     * clear it.
     */
    public AccountChoicerView m_accountChoicerView;

    /**
     * Adds the default chooser panel to the acc_chooser_panel frame at full width and hides its
     * watermark sub-panel unless shouldShowWatermark(); requireViewById throws if either id is
     * missing from the layout.
     */
    private void setupAccountChooser(@NonNull View container) {
        FrameLayout accChoicerPanel = container.requireViewById(R.id.acc_chooser_panel);

        AccountChoicerPanel chooserPanel = AccountChoicerPanel.createDefault(container.getContext());
        AccountChoicerView accountChoicer = chooserPanel.getAccountChoicerView();
        if (accountChoicer != null) {
            accountChoicer.selectAccountById(getAllocationMask());
            accountChoicer.setAutoSelectFirst(true);
        } else {
            getLogger().error(".setupAccountChooser can't setup choicer view. View not found");
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        View chooserRoot = chooserPanel.getRootView();
        accChoicerPanel.addView(chooserRoot, lp);
        View watermarkPanel = chooserRoot.requireViewById(R.id.watermark_sub_panel_id);
        BaseUIUtil.setVisibleOrGone(watermarkPanel, shouldShowWatermark());
        this.chooserController = chooserPanel;
    }

    @Override
    public void onChildViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onChildViewCreated(view, savedInstanceState);

        // Bound to the view lifecycle owner, so flag changes stop reaching
        // setAccountChooserVisible once the view is destroyed.
        getSubscription().observeFlag(getViewLifecycleOwner(),
                this::setAccountChooserVisible);

        // The chooser and the login watermark never appear together; shouldShowLoginWatermark
        // returns false here, so a subclass must override it to get the watermark.
        if (isAccountChooserEnabled()) {
            setupAccountChooser(view);
        } else if (shouldShowLoginWatermark() && shouldShowWatermark()) {
            addLoginWatermark(view);
        }
    }

    @Override
    public Account resolveAccount(Account acct) {
        List<Account> allowedAccounts = AllocationDataHolder.getAccountsByMask(getAllocationMask());
        Account selectedAccount = resolveSelectedAccount();
        if (allowedAccounts.contains(acct)) {
            return acct;
        } else if (selectedAccount != null) {
            return selectedAccount;
        } else {
            return super.resolveAccount(acct);
        }
    }

    public boolean isValidAccount(@NonNull Account acct) {
        return acct.isValid();
    }

    public long getAllocationMask() {
        // 130 has both the 0x80 and the 2 bits set, so resolveSelectedAccount's fallback takes the
        // 0x80 branch first.
        return 130L;
    }

    public boolean isAccountChooserEnabled() {
        Bundle args = getArguments();
        // Missing arguments or a missing key both mean enabled.
        return args == null || args.getBoolean("atws.account.chooser_enabled", true);
    }

    public boolean shouldShowLoginWatermark() {
        return false;
    }

    /**
     * Runs on resume while a child fragment exists. With account change allowed, the chooser may
     * offer all accounts and the global account listener is registered; otherwise the chooser
     * reads its accounts from that listener instead.
     */
    public final void initAccountChooser() {
        boolean allowAll = isAccountChangeEnabled();
        Account selectedAccount = resolveSelectedAccount();
        if (chooserController != null) {
            AccountChoicerView choiser = chooserController.getAccountChoicerView();
            if (choiser != null) {
                choiser.setAllowAllAccounts(allowAll);
                choiser.setSelectedAccount(selectedAccount);
                chooserController.deactivate();
                if (!allowAll) {
                    choiser.setAccountSource(getAccountListener());
                }
                m_accountChoicerView = choiser;
            } else {
                getLogger().error(".initAccountChooser can't setup choicer view. View not found");
            }
        }
        // The listener added here is removed again in onRefreshed.
        if (allowAll) {
            Control.instance().addAccountListener(getAccountListener());
        }
    }

    @Override
    public void onAccountSelected(Account acct) {
        // Deferred through postToUi so the chooser view is changed from the UI side.
        postToUi(() -> updateChooserAccount(acct));
    }

    public final void updateChooserAccount(Account acct) {
        if (chooserController == null) {
            return;
        }
        AccountChoicerView accountChooseView = chooserController.getAccountChoicerView();
        if (accountChooseView != null) {
            // acct must not be null. Re-selecting the same account is skipped, so the panel is not
            // deactivated for no change.
            if (!acct.equals(accountChooseView.getSelectedAccount())) {
                accountChooseView.setSelectedAccount(acct);
                chooserController.deactivate();
            }
        }
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        return m_accountChoicerView;
    }

    public void setChooserVisible(boolean visible) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // Showing always passes true; hiding passes isAccountSelectorRequired(), so the
            // privacy views stay up while trading is visible in the panel.
            activity.updatePrivacyViews(!visible ? isAccountSelectorRequired() : visible);
        }
    }

    public final void addLoginWatermark(@NonNull View container) {
        FrameLayout accChoicerPanel = container.requireViewById(R.id.acc_chooser_panel);
        LoginTypeWatermarkView watermarkView = new LoginTypeWatermarkView(container.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        accChoicerPanel.addView(watermarkView, lp);
    }

    @Override
    public void clearRootView() {
        // Nulled before the superclass clears the view, so later callbacks skip the detached
        // panel.
        this.chooserController = null;
        super.clearRootView();
    }

    @Override
    public void onRefreshed() {
        if (chooserController != null) {
            chooserController.activate();
            if (isAccountChooserEnabled() && !isAccountChangeEnabled()) {
                AccountChoicerView choicer = chooserController.getAccountChoicerView();
                if (choicer != null) {
                    choicer.setAccountFilter(getAccountListener());
                }
            }
        }
        if (isAccountChangeEnabled()) {
            Control.instance().removeAccountListener(getAccountListener());
        }
        super.onRefreshed();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (currentFragment != null) {
            initAccountChooser();
        }
    }

    @Override
    public Account resolveSelectedAccount() {
        Account selectedAccountFromPrefs = super.resolveSelectedAccount();
        if (selectedAccountFromPrefs != null && isValidAccount(selectedAccountFromPrefs)) {
            return selectedAccountFromPrefs;
        } else {
            long allocationMask = getAllocationMask();
            if ((allocationMask & 0x80L) > 0) {
                return Account.DEFAULT_ACCOUNT;
            } else if ((allocationMask & 2L) > 0) {
                List<Account> filteredAccounts = AllocationDataHolder.getAccountsByMask(2L);
                Account firstAccount = !filteredAccounts.isEmpty() ? filteredAccounts.get(0) : null;
                if (firstAccount != null) {
                    return firstAccount;
                }
            }
        }
        return selectedAccountFromPrefs;
    }

    @Override
    public boolean isAccountSelectorRequired() {
        return chooserController != null && chooserController.isTradingVisible();
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        View v = getView();
        if (v != null && chooserController != null) {
            if (visible) {
                // A request to show is downgraded to hidden unless more than one account remains
                // after clearing the 0x80 bit; with mask 130 this counts accounts for mask 2, so a
                // single account keeps the chooser and its separator hidden.
                int availableAccountsCount = AllocationDataHolder.getAccountsByMask(getAllocationMask() & ~0x80L).size();
                visible = availableAccountsCount > 1;
            }
            View chooserSeparator = v.findViewById(R.id.acc_chooser_separator);
            chooserController.setPanelVisible(visible);
            BaseUIUtil.setVisibleOrGone(chooserSeparator, visible);
        } else {
            getLogger().error(".showOrHideAccountSelector can't show/hide account selector");
        }
    }
}
