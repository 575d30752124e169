/*
 * Runs the tax optimizer web app with an account chooser above it. The initial account seeds the
 * subscription: it comes from the allocation id in the arguments, or else from the selected
 * account or the first account of type 2L. The chooser mode decides whether a dropdown, a
 * read-only label or nothing is shown, and these visibility flags survive recreation through the
 * saved state. The subscription's close-session dialog state drives resolveCloseAction.
 * WebProcessor resets that state and re-enables the chooser through resetRunnable once the web app
 * reports ready without a height.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.logging.StringUtils;

import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.StateFlags;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment<TaxOptimizerWebAppSubscription> implements IAccountChooserProvider, ConfigMenuSupport {
    /**
     * Created once by setupAccountChooser and null until then, so getAccountChooserView and the
     * lifecycle hooks check it first.
     */
    public AccountChoicerPanel accountChoicer;
    public ViewGroup accountSelectorContainer;
    /**
     * Counts consecutive resolveCloseAction calls made in the REQUESTED state; any other state
     * sets it back to zero.
     */
    public int closeRequestCount = 0;
    /**
     * Set from the chooser mode on first creation and restored from the saved state afterwards.
     * Together with isLabelVisible, it decides which parts of the chooser panel show.
     */
    public boolean isChooserVisible;
    public boolean isLabelVisible;
    /**
     * A single instance goes to WebProcessor, which posts it on the main looper; because it is the
     * same object, removeCallbacks can cancel an earlier posting.
     */
    public final Runnable resetRunnable = this::resetCloseSessionState;

    /**
     * Re-enables the chooser view that setupAccountChooser left disabled. It also returns the
     * close dialog state to INITIAL, so resolveCloseAction answers FULL again.
     */
    private void resetCloseSessionState() {
        AccountChoicerView view = getAccountChooserView();
        if (view != null) {
            view.setEnabled(true);
        }

        TaxOptimizerWebAppSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setCloseSessionDialogState(TaxOptimizerWebAppSubscription.CloseSessionDialogState.INITIAL);
        }
    }

    @Override
    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return new WebProcessor(this, resetRunnable);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        return accountChoicer != null ? accountChoicer.getAccountChoicerView() : null;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = super.onCreateViewGuarded(inflater, parent, state);
        // A null state means first creation: for example, mode LABEL gives label visible and
        // dropdown hidden. Otherwise both flags are read back from the keys that
        // onSaveInstanceStateGuarded wrote.
        if (state == null) {
            AccountChoicerMode mode = getAccountChooserMode();
            isChooserVisible = mode == AccountChoicerMode.DROPDOWN;
            isLabelVisible = mode == AccountChoicerMode.LABEL;
        } else {
            isChooserVisible = state.getBoolean("account_choicer_visible");
            isLabelVisible = state.getBoolean("account_label_visible");
        }
        // setupAccountChooser returns early once a panel exists; the container visibility is
        // applied in either case.
        if (hasAccountChooser()) {
            setupAccountChooser(root);
            setAccountChooserVisible(true);
        }

        return root;
    }

    @Override
    public boolean shouldShowMenu() {
        return AllowedFeatures.isCesEligible();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (accountChoicer != null) {
            accountChoicer.activate();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The adapter is rebuilt on every resume, and the privacy-mode snackbar is then shown over
        // the web app container.
        if (accountChoicer != null) {
            AccountChoicerView view = getAccountChooserView();
            if (view != null) {
                view.rebuildAdapter();
            }
        }
        new PrivacyModeSnackbar().showInFragment(this, getContentView().findViewById(R.id.web_app_container));
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // These keys must match the ones read in onCreateViewGuarded.
        outState.putBoolean("account_choicer_visible", isChooserVisible);
        outState.putBoolean("account_label_visible", isLabelVisible);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public AccountChoicerMode getAccountChooserMode() {
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
        boolean hasTradeExecId = params != null && StringUtils.isNotEmpty(params.getTradeExecId());

        // Without chooser permission the mode is HIDE. With it, a non-empty trade execution id in
        // the arguments gives LABEL, and anything else gives DROPDOWN.
        return Control.getInstance().isAccountChooserAllowed() ?
                hasTradeExecId ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN :
                AccountChoicerMode.HIDE;
    }

    public final Account getInitialAccount() {
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
        String accountAllocationId = params != null ? params.getAccountAllocationId() : null;

        // With no allocation id: the selected account if it is valid, else the first account of
        // type 2L, or null when that list is empty. With an id: lookup by id, then by name, and
        // null if neither matches.
        if (StringUtils.isEmpty(accountAllocationId)) {
            Account selectedAccount = Control.getInstance().getSelectedAccount();
            if (selectedAccount != null && selectedAccount.isValid()) {
                return selectedAccount;
            } else {
                List<Account> accounts = AllocationDataHolder.getAccountsByType(2L);
                return !accounts.isEmpty() ? accounts.get(0) : null;
            }
        } else {
            Account account = AllocationDataHolder.findAccountById(accountAllocationId);
            return account != null ? account : AllocationDataHolder.findAccountByName(accountAllocationId);
        }
    }

    @Override
    public TaxOptimizerWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams data) {
        Account account = getInitialAccount();
        // Profile data loading is requested only in DROPDOWN mode; LABEL and HIDE skip it.
        boolean loadProfileData = getAccountChooserMode() == AccountChoicerMode.DROPDOWN;
        return new TaxOptimizerWebAppSubscription(key, data, account, loadProfileData);
    }

    @Override
    public String getLogTag() {
        return "TaxOptimizerWebAppFragment";
    }

    public void setupAccountChooser(View root) {
        // Runs only while attached and only once per fragment. The view is fully configured before
        // the panel is added to the container.
        if (accountChoicer == null && getActivity() != null) {
            accountSelectorContainer = root.findViewById(R.id.account_selector_container);
            boolean contentDimActive = true;
            accountChoicer = AccountChoicerPanel.createWithOptions(
                    getContext(),
                    R.layout.account_selector_general,
                    false,
                    true,
                    null,
                    contentDimActive);
            AccountChoicerView accountChoicerView = accountChoicer.getAccountChoicerView();
            if (accountChoicerView != null) {
                // The view starts disabled, without an all-accounts entry and without
                // auto-selecting the first account; resetCloseSessionState enables it later.
                accountChoicerView.selectAccountById(2L);
                accountChoicerView.setAllowAllAccounts(false);
                accountChoicerView.setEnabled(false);
                accountChoicerView.setAutoSelectFirst(false);

                accountChoicerView.setVisibility(isChooserVisible ? View.VISIBLE : View.GONE);

                View accountSelectorRoot = accountChoicer.getRootView();

                FormattedTextView accountLabel = accountSelectorRoot.findViewById(R.id.acc_label);
                // In label mode the text is the current account's display name in NORMAL privacy
                // mode, or empty when there is no current account. With no subscription, the text
                // is left as inflated.
                if (isLabelVisible) {
                    final TaxOptimizerWebAppSubscription subscription = getSubscription();
                    if (subscription != null) {
                        Account account = subscription.getCurrentAccount();
                        accountLabel.setMode(PrivacyDisplayMode.NORMAL);
                        accountLabel.
                                setText(account != null ? account.getDisplayName() : "");
                    }
                }
                BaseUIUtil.setVisibleOrGone(accountLabel, isLabelVisible);
                // The chooser container stays visible while either the dropdown or the label is
                // visible.
                BaseUIUtil.setVisibleOrGone(
                        accountSelectorRoot.findViewById(R.id.account_chooser_container),
                        isChooserVisible || isLabelVisible);
                accountChoicer.addTo(accountSelectorContainer);
            } else {
                getLog().warn(".setAccountChooser account chooser can't be initialized");
            }
        }
    }

    @Override
    public StateFlags resolveCloseAction() {
        TaxOptimizerWebAppSubscription subscription = getSubscription();
        // The subscription must be non-null here. INITIAL maps to FULL, REQUESTED to HIDDEN, and
        // EXIT_ALLOWED to COMPACT.
        TaxOptimizerWebAppSubscription.CloseSessionDialogState closeDialogState = subscription.getCloseSessionDialogState();

        if (closeDialogState != TaxOptimizerWebAppSubscription.CloseSessionDialogState.REQUESTED) {
            closeRequestCount = 0;
        }

        switch (closeDialogState) {
            case INITIAL:
                return StateFlags.FULL;
            case REQUESTED:
                // On the third consecutive REQUESTED call (counts 1, 2, 3) the subscription data
                // is dumped and the count restarts at zero.
                closeRequestCount++;
                if (closeRequestCount > 2) {
                    subscription.dumpSubscriptionData();
                    closeRequestCount = 0;
                }
                return StateFlags.HIDDEN;
            case EXIT_ALLOWED:
                return StateFlags.COMPACT;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        if (getActivity() != null) {
            // Shown only when visibility is requested and the fragment has an account chooser; a
            // detached fragment only logs a warning.
            BaseUIUtil.setVisibleOrGone(accountSelectorContainer, visible && hasAccountChooser());
        } else {
            getLog().warn(".showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    /**
     * Web processor that formats loggable URLs through the subscription and schedules
     * closeRunnable on the main looper when the web app reports ready.
     */
    public static class WebProcessor extends Gen2BaseWebAppProcessor {
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public final Runnable closeRunnable;

        public WebProcessor(WebDrivenView contextProvider, Runnable closeRunnable) {
            super(contextProvider);
            this.closeRunnable = closeRunnable;
        }

        @Override
        public String toDisplayUrl(String url) {
            // Without a context provider or a subscription, the display URL is the literal string
            // undefined.
            if (contextProvider != null) {
                WebDrivenSubscription subscription = contextProvider.getSubscription();
                if (subscription != null) {
                    return subscription.getLoggableUrl(url);
                }
            }

            return "undefined";
        }

        @Override
        public String getProcessorName() {
            return "TaxOptimizerWebAppFragment.WebProcessor";
        }

        @Override
        public void onWebappReady(Integer height) {
            // Any pending run is cancelled first, so only the latest ready report without a height
            // triggers closeRunnable, 1500 ms later.
            mainHandler.removeCallbacks(closeRunnable);
            if (height == null) {  // no height reported: run the fallback after a delay
                mainHandler.postDelayed(closeRunnable, 1500L);
            }
            super.onWebappReady(height);
        }
    }
}
