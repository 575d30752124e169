/*
 * Order-entry parameter holding the selected Account, shown in a spinner whose items are the
 * shared allocations from the current order rules. Values arrive from applyRecord (an OrderData,
 * Account or name), setValue, spinner or dialog selection, and order-rule changes. These paths
 * lead to applyAccount, which stores the value, notifies the listener only on a real change and
 * refreshes the selector's visibility and the floating view. With the on-demand account list
 * enabled, AccountTask callbacks rerun updateAccounts, which retries every 800 ms while the
 * selected account is absent from the list. Switching to another account when the order has
 * account info goes through a confirmation dialog whose result arrives in dialogResultListener.
 */
package atws.shared.activity.orders;

import atws.app.R;
import account.Account;
import account.AccountTask;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import atws.shared.account.AccountDialog;
import atws.shared.account.AccountEntry;
import atws.shared.account.AccountListAdapter;
import atws.shared.account.AccountListItem;
import atws.shared.account.AccountOperationMode;
import atws.shared.account.AccountSelectionCallbacks;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.DefaultAccountManager;
import atws.shared.ui.component.AccountBackgroundBinder;
import atws.shared.util.BaseUIUtil;

import common.OrderTypeUtil;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import localization.ResourceStrings;

import orders.OrderData;
import orders.OrderRulesResponse;

import utils.CommonUtils2;
import utils.OptionalValue;
import utils.StringCallback;
import utils.dialog.TwsDialogFragment;
import utils.dialog.TwsDialogFragmentParams;

/**
 * "Account" order parameter.
 */
public class OrderParamItemAccount extends OrderParamItemSpinner {

    public final OrderEntryDataHolder orderEntryData;
    /**
     * Container whose visibility follows shouldShowAccountSelector; both applyAccount and onUpdate
     * set it.
     */
    public final View m_accountView;
    /**
     * These three values are assigned at the end of the constructor, after onUpdate and the task
     * start, and are passed to OrderUtils.resolveAccount by initAccount.
     */
    public final boolean allowDefault;
    public final boolean allowCurrent;
    public final String defaultAccountName;

    /**
     * Null unless the on-demand account list was enabled at construction; started in the
     * constructor and by startMonitoring, stopped in hideDialog.
     */
    public final AccountTask accountListener;
    /**
     * Replaced each time applyRecord cannot find an account by name; the previous task is stopped
     * first.
     */
    public AccountTask accountUpdateListener;
    public final Handler handler;
    public final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // stops rescheduling once five retries were made
            updateAccounts(m_retryCount < 5);
            m_retryCount++;
        }
    };
    /**
     * Registered with the allocation request manager for sub-account and sub-model requests; when
     * it runs, it refreshes the spinner through initAccount(false), and hideDialog unregisters it.
     */
    public final Runnable subAllocationsListener = new Runnable() {
        @Override
        public void run() {
            refreshSubAccounts();
        }

        @Override
        public String toString() {
            // Gives the listener a fixed, readable name in place of the default object string.
            return "OrderParamItemAccount.subAllocationsListener";
        }
    };

    /**
     * Counts delayed retries of updateAccounts; reset to 0 by the account task and by
     * resetAndRefresh.
     */
    public int m_retryCount = 0;
    /**
     * When set, the allocation chooser is treated as disabled.
     */
    public boolean ignoreAllocation = false;

    public OrderParamItemAccount(OrderEntryDataHolder holder, OrderEntryView host, OrderParamListener listener) {
        // The spinner starts with an empty item list; initAccount fills it once allocations are
        // known.
        super(host, new ArrayList<>(), host.findViewById(R.id.account_selector), R.id.account_label, R.id.account_value, R.id.account_progress, listener);
        orderEntryData = holder;
        m_accountView = host.findViewById(R.id.account_view);
        // Runs before handler and the fields after it are assigned, so it must not depend on them.
        onUpdate();

        View ancestorView = null;
        if (m_accountView != null) {
            // The enclosing account row starts hidden when it can be found.
            ancestorView = BaseUIUtil.findAncestorViewById(m_accountView, R.id.account_row);
        }
        if (ancestorView != null) {
            ancestorView.setVisibility(View.GONE);
        }

        AccountTask task = null;
        // Account-list monitoring exists only in on-demand mode; otherwise accountListener stays
        // null.
        if (loadSettings().getAuthStore().isOnDemandAccountListEnabled()) {
            task = new AccountTask("OrderParamItemAccount") {
                @Override
                public void run() {
                    // The task does nothing once the host activity is gone.
                    if (getOrderEntryData().getHost2().getHostActivity() != null) {
                        // A fresh notification restarts the retry budget before rechecking the
                        // list.
                        m_retryCount = 0;
                        updateAccounts(true);
                        onUpdate();
                        getOrderEntryData().updateFloatingView();
                    }
                }
            };
            task.start();
        }
        accountListener = task;
        // The no-argument Handler posts to the Looper of the constructing thread, so retries run
        // on that thread.
        handler = new Handler();
        allowDefault = host.allowDefaultAccount();
        allowCurrent = host.allowCurrentAccount();
        defaultAccountName = host.getDefaultAccountName();
    }

    /**
     * Returns the current Control instance.
     */
    private static Control loadSettings() {
        return Control.getInstance();
    }

    public static Control getSettings() {
        return loadSettings();
    }

    public final void updateAccounts(boolean increaseRetryCount) {
        Account selectedAccount = getRawValue();
        // Nothing happens without a current account or outside on-demand mode, and no retry is
        // scheduled then.
        if (selectedAccount != null && loadSettings().getAuthStore().isOnDemandAccountListEnabled()) {
            OrderRulesResponse rules = getOrderRules();
            // Any pending retry is removed first, so at most one retry is queued at a time.
            handler.removeCallbacks(retryRunnable);
            List<Account> accounts = OrderSubscriptionLogic.getSharedAllocations(rules);
            boolean containsSelected;
            // Keyed accounts are matched by key and swapped for the list's own instance, so the
            // fresh object is applied; when several match, the last one wins.
            if (selectedAccount.getKey() != null) {
                containsSelected = false;
                for (Account acc : accounts) {
                    if (OrderTypeUtil.equalStrings(acc.getKey(), selectedAccount.getKey())) {
                        containsSelected = true;
                        selectedAccount = acc;
                    }
                }
            } else {
                // Unkeyed accounts fall back to equals on the list.
                containsSelected = accounts.contains(selectedAccount);
            }

            // Example: with the account missing and retries allowed, the check runs again in 800
            // ms through retryRunnable.
            if (!containsSelected && increaseRetryCount) {
                handler.postDelayed(retryRunnable, 800);
            } else if (!isAllocationDisabled() && !getOrderEntryData().isMultiLeg()) {
                initAccount(true);
            } else {
                applyAccount(selectedAccount);
            }
        }
    }

    public OrderEntryDataHolder getOrderEntryData() {
        return orderEntryData;
    }

    @Override
    public void applyRecord(Object rawValue) {
        // An OrderData record is reduced to its account number, then handled like any name.
        if (rawValue instanceof OrderData) {
            rawValue = ((OrderData) rawValue).getAccountNumber();
        }

        if (rawValue instanceof Account) {
            applyAccount((Account) rawValue);
        } else if (rawValue != null && selectAccountByName(rawValue.toString()) == null && loadSettings().getAuthStore().isOnDemandAccountListEnabled()) {
            if (accountUpdateListener != null) {
                accountUpdateListener.stop();
            }
            final Object name = rawValue;
            accountUpdateListener = new AccountTask("OrderParamItemAccount#update") {
                @Override
                public void run() {
                    selectAccountByName(name.toString());
                }
            };
            accountUpdateListener.start();
        }
        // The host is told the current value even when the lookup was deferred, so it may receive
        // the previous account.
        getOrderEntryData().getHost2().setAccount(getRawValue());
    }

    public final void onAccountSelectedInSpinner(Account selectedItem) {
        // The old value is captured before applyAccount so onAccountChanged receives both
        // accounts.
        Account prev = getRawValue();
        Control.getInstance().setCurrentAccount(selectedItem);
        applyAccount(selectedItem);
        onAccountChanged(prev, selectedItem);
        CommonUtils2.logDebug("OrderParamItemAccount.onAccountSelected " + selectedItem);
    }

    public static void selectAccount(OrderParamItemAccount item, Account account) {
        item.onAccountSelectedInSpinner(account);
    }

    @Override
    public String getLabelText() {
        return ResourceStrings.getString(R.string.account);
    }

    @Override
    public Account parseValue2(String value) {
        // Always returns the empty placeholder, whatever the input.
        return Account.EMPTY_ACCOUNT;
    }

    @Override
    public Account parseValue(String value) {
        AllowedFeatures af = loadSettings().getAuthStore();
        // FA or on-demand sessions also resolve allocation names; otherwise only plain accounts
        // are found. Either lookup may return null.
        if (af.isFaEnabled() || af.isOnDemandAccountListEnabled()) {
            return AllocationDataHolder.findAllocationOrAccount(value);
        } else {
            return AllocationDataHolder.findAccount(value);
        }
    }

    public String getAccountDisplayName(Account value) {
        return value != null ? value.getDisplayName() : "";
    }

    @Override
    public Account getRawValue() {
        return (Account) getValue();
    }

    public void resetAndRefresh(boolean ignore) {
        this.ignoreAllocation = ignore;
        m_retryCount = 0;
        updateAccounts(true);
    }

    @Override
    public String formatValue(Object value) {
        return getAccountDisplayName((Account) value);
    }

    public boolean isSelectable(Account item) {
        // The empty placeholder is the one unselectable value; isValidValue relies on this.
        return !Account.isEmpty(item);
    }

    public final boolean isAllocationDisabled() {
        OrderRulesResponse rules = getOrderRules();
        // Without rules, an empty rule-id list is passed to the chooser check.
        List rulesIds = rules != null ? rules.getMarketRuleIds() : Collections.emptyList();
        // Disabled when allocation is ignored, the chooser is off for these market rules, or no
        // account list has arrived.
        return ignoreAllocation || !Control.getInstance().getAllocationHolder().isAllocationChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, rulesIds) || isAllocationDisabledInternal();
    }

    /** The account list has not arrived yet (initAccount shows the field's progress until then). */
    public boolean isAllocationDisabledInternal() {
        return CommonUtils2.isCollectionEmpty(Control.getInstance().getAllocationHolder().getAccounts());
    }

    public void startMonitoring() {
        if (accountListener != null) {
            accountListener.start();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        super.setProgressVisible(visible);
        // The field cannot be clicked while its progress indicator shows.
        getRootView().setEnabled(!visible);
    }

    public void onAccountChanged(Account fromAccount, Account toAccount) {
        // Lots chosen for the old account are cleared before the base change handling runs.
        orderEntryData.clearSelectedLots();
        // This calls the base onValueChanged directly; calling this class's override would loop
        // back here.
        super.onValueChanged(fromAccount, toAccount);
        // After a real choice the empty placeholder is dropped from the adapter.
        getAdapter().remove(Account.EMPTY_ACCOUNT);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns null and changes nothing when the name does not resolve.
     */
    public final Account selectAccountByName(String name) {
        Account newSelectedAccount = parseValue(name);
        if (newSelectedAccount != null) {
            applyAccount(newSelectedAccount);
            Control.getInstance().setCurrentAccount(newSelectedAccount);
        }
        return newSelectedAccount;
    }

    public void refreshSubAccounts() {
        initAccount(false);
    }

    /**
     * When allocation is available, the progress is hidden, the spinner is reloaded with the
     * shared allocations and the account is resolved if none is set or force is true. Otherwise
     * the progress stays visible and the current value is reapplied.
     */
    public void initAccount(boolean force) {
        Account account = getRawValue();
        OrderRulesResponse rules = getOrderRules();
        if (!isAllocationDisabled()) {
            setProgressVisible(false);
            List<Account> accountList = OrderSubscriptionLogic.getSharedAllocations(rules);
            Account selAccount = account;
            if (selAccount == null || force) {
                // Example: with A selected and force true, resolveAccount may return B; the
                // warning below is then logged and B becomes the value and the global current
                // account.
                selAccount = OrderUtils.resolveAccount(selAccount, rules, allowDefault, allowCurrent, defaultAccountName);
            }
            if (!OrderTypeUtil.equal(account, selAccount)) {
                CommonUtils2.logWarning(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s", account, accountList, selAccount));
            }
            setItems(accountList);
            account = selAccount;
        } else {
            setProgressVisible(true);
        }
        applyAccount(account);
        // A null result is applied to the field but not stored as the global current account.
        if (account != null) {
            Control.getInstance().setCurrentAccount(account);
        }
    }

    public void applyAccount(Account account) {
        Account currentAccount = getRawValue();
        super.setValue(account);
        // The listener is notified only when the value really changes; visibility and the floating
        // view refresh on every call.
        if (!OrderTypeUtil.equal(currentAccount, account)) {
            getListener().onChange(this, account);
        }
        // update view visibility
        BaseUIUtil.setVisibleOrGone(m_accountView, shouldShowAccountSelector());
        orderEntryData.updateFloatingView();
    }


    @Override
    public void onInit() {
        super.onInit();
        // Clicks anywhere on the root view go to the drop-down controller.
        getController().bindClickListener(getRootView());
    }

    public void registerResultListener(Fragment fragment) {
        // The key matches the dialog tag used in changeAccount, so the confirmation's result
        // reaches dialogResultListener.
        fragment.getChildFragmentManager().setFragmentResultListener("SELECTED_LOTS_INVALIDATE", fragment, dialogResultListener);
    }

    public final boolean shouldShowAccountSelector() {
        OrderRulesResponse rules = getOrderRules();
        // Hidden when there are no rules, for multi-leg orders and when the price is already
        // defined.
        if (rules != null && !orderEntryData.isMultiLeg() && !orderEntryData.isPriceDefined()) {
            List rulesIds = rules.getMarketRuleIds();
            return Control.getInstance().getAllocationHolder().isAllocationChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, rulesIds);
        } else {
            return false;
        }
    }

    @Override
    public DropDownFieldEditor.DropDownAdapter createAdapter(Activity activity, List items, DropDownFieldEditor host) {
        if (!loadSettings().hasAllocatedAccounts()) {
            return super.createAdapter(activity, items, host);
        } else {
            // The allocation-aware adapter is built from getItems(), not from the items argument.
            return new AccountSpinnerAdapter(activity, R.layout.account_spinner_item, R.id.account_text, getItems(), host);
        }
    }

    @Override
    public DropDownFieldEditor createController(SpinnerCallbacks dialogHost) {
        return new AccountSelectorItem(this, dialogHost);
    }

    public final void changeAccount(Account selectedItem) {
        // Assumes a current value is set. A different account on an order with account info needs
        // confirmation first, because lots chosen for the old account will be cleared.
        if (!OrderTypeUtil.equalStrings(getRawValue().getId(), selectedItem.getId()) && orderEntryData.hasAccountInfo()) {
            if (orderEntryData.getHost2().getHostActivity() != null) {
                OrderEntryView host = orderEntryData.getHost2();
                // Nothing happens when the host activity is gone or the host is not an
                // OrderEntryDelegate.
                if (host instanceof OrderEntryDelegate) {
                    FragmentManager fragmentManager = ((OrderEntryDelegate) host).getFragment().getChildFragmentManager();
                    // The tag check keeps a second confirmation from opening while one is shown.
                    if (fragmentManager.findFragmentByTag("SELECTED_LOTS_INVALIDATE") == null) {
                        Bundle bundle = new Bundle();
                        // The target account id travels in the dialog bundle and comes back in the
                        // result's EXTRA bundle.
                        bundle.putString("atws.act.order.account", selectedItem.getId());
                        TwsDialogFragment.newInstance(TwsDialogFragmentParams.createDeleteDialog(), bundle).show(fragmentManager, "SELECTED_LOTS_INVALIDATE");
                    }
                }
            }
        } else {
            // The same account id, or an order without account info, switches at once.
            onAccountSelectedInSpinner(selectedItem);
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        int selectorVisibility = View.GONE;
        boolean showAccountSelector = shouldShowAccountSelector();
        if (showAccountSelector) {
            selectorVisibility = View.VISIBLE;
        }
        // The selector is enabled exactly when it is visible.
        setEnabled2(showAccountSelector);
        m_accountView.setVisibility(selectorVisibility);
    }

    @Override
    public boolean isValidValue(Object value) {
        return isSelectable((Account) value);
    }

    @Override
    public boolean hasSingleItem() {
        boolean result = super.hasSingleItem();
        // A single item counts only if the base says so and the allocation chooser is off for
        // these rules; with the chooser on, the answer is false.
        if (!result) {
            return result;
        }
        OrderRulesResponse rules = getOrderRules();
        List rulesIds = rules != null ? rules.getMarketRuleIds() : Collections.emptyList();
        boolean resultToEvaluate = !loadSettings().getAllocationHolder().isAllocationChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, rulesIds);
        return resultToEvaluate;
    }

    @Override
    public void hideDialog() {
        super.hideDialog();
        // Closing detaches the sub-allocation listener and stops both account tasks.
        loadSettings().getAllocationHolder().getRequestManager().removeListener(subAllocationsListener);
        if (accountListener != null) {
            accountListener.stop();
        }
        if (accountUpdateListener != null) {
            accountUpdateListener.stop();
        }
    }

    @Override
    public void onValueChanged(Object fromValue, Object toValue) {
        // Base value-change events go through the account-specific handling.
        onAccountChanged((Account) fromValue, (Account) toValue);
    }

    /**
     * Set order rules, refresh order rules dependent controls.
     */
    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        List ruleIds = rules != null ? rules.getMarketRuleIds() : Collections.emptyList();
        Control control = loadSettings();
        AllocationDataHolder dataLayer = control.getAllocationHolder();
        // With the chooser active, the spinner is rebuilt at once. Otherwise, in on-demand mode, a
        // custom allocation (non-null and not defaultable) asks for missing sub-accounts or
        // sub-models, and subAllocationsListener refreshes once they arrive.
        if (dataLayer.isAllocationChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, ruleIds)) {
            refreshSubAccounts();
        } else if (control.getAuthStore().isOnDemandAccountListEnabled()) {
            final Account account = getRawValue();
            boolean isCustomAlloc = account != null && !Account.isDefaultable(account);
            if (isCustomAlloc && dataLayer.needsSubAccounts()) {
                dataLayer.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, account, subAllocationsListener);
            }
            if (isCustomAlloc && !dataLayer.hasSubModels()) {
                dataLayer.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_MODELS, account, subAllocationsListener);
            }
        }
    }

    @Override
    public void setItems(List items) {
        updateItems(items);
        ArrayAdapter adapter = getAdapter();
        adapter.clear();
        // Notifying is turned off only after clear, so addAll does not notify once per item; the
        // single notifyDataSetChanged at the end reports the whole list.
        adapter.setNotifyOnChange(false);
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setValue(Object value) {
        // Direct value sets also go through applyAccount, so the listener and visibility logic
        // apply.
        applyAccount((Account) value);
    }

    public final FragmentResultListener dialogResultListener = new FragmentResultListener() {
        @Override
        public void onFragmentResult(String requestKey, Bundle result) {
            // Only result code 1 is acted on; any other result leaves the account unchanged.
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                Bundle bundle = result.getBundle("EXTRA");
                Account account = null;
                if (bundle != null) {
                    account = AllocationDataHolder.findAllocationOrAccount(bundle.getString("atws.act.order.account"));
                }
                // An id that no longer resolves is ignored, and the progress is left as it is.
                if (account != null) {
                    orderEntryData.hideProgress();
                    selectAccount(OrderParamItemAccount.this, account);
                }
            }
        }
    };

    public static class AccountSpinnerAdapter extends DropDownFieldEditor.DropDownAdapter {

        public final AccountBackgroundBinder m_binder;

        public AccountSpinnerAdapter(Context activity, int layoutId, int textId, List items,
                                     DropDownFieldEditor host) {
            super(activity, layoutId, textId, items, host);
            m_binder = new AccountBackgroundBinder(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row gets the account's background, and null or disabled accounts are
            // highlighted as disabled.
            View view = super.getView(position, convertView, parent);
            Account account = (Account) getItem(position);
            m_binder.bind(view, account);
            highlightRow(position, view, account == null || !account.isEnabled());
            return view;
        }
    }

    /**
     * Account dialog with two modes: selecting an account, and choosing a default account that is
     * saved through DefaultAccountManager. The select-mode container opens the default mode, and
     * the select and cancel buttons return to select mode.
     */
    public class DefaultAccountDialog extends AccountItemDialog {
        public final ViewGroup selectModeContainer;
        public final ViewGroup setDefaultContainer;
        public final TextView m_defaultAccountText;
        public AccountOperationMode operationMode = AccountOperationMode.SELECT_ACCOUNT;
        public Account selectedAccount;

        public final StringCallback m_defaultAccountProcessor = new StringCallback() {
            @Override
            public void onError2(String error) {
                // On failure the label is emptied; the error is only logged.
                if (m_defaultAccountText != null) {
                    m_defaultAccountText.setText("");
                }
                CommonUtils2.logError("DefaultAccountAllocationDialog.m_defaultAccountProcessor.fail: " + error);
            }

            @Override
            public void onResult(Object result) {
                onSuccess((OptionalValue) result);
            }

            public void onSuccess(OptionalValue accountSettings) {
                // A successful update shows the account the manager reports, or the no-default
                // text when none is set.
                setAccount((Account) accountSettings.orElse(null));
            }
        };

        public DefaultAccountDialog(Context context, Bundle m_bundle, AccountSelectionCallbacks callbacks) {
            super(context, m_bundle, callbacks);
            View dialogView = getContentView();
            selectModeContainer = dialogView != null ? dialogView.findViewById(R.id.select_mode_container) : null;
            if (selectModeContainer != null) {
                selectModeContainer.setOnClickListener(v -> onDefaultClick(v));
            }
            setDefaultContainer = dialogView != null ? dialogView.findViewById(R.id.set_default_container) : null;
            m_defaultAccountText = dialogView != null ? dialogView.findViewById(R.id.default_account_text) : null;
            // When no adapter exists yet, only selectedAccount is stored and the label is left
            // unchanged.
            setAccount(callbacks.getAccount());
            View selectButton = dialogView != null ? dialogView.findViewById(R.id.select_button) : null;
            if (selectButton != null) {
                selectButton.setOnClickListener(v -> onSelectClick(v));
            }
            View cancelButton = dialogView != null ? dialogView.findViewById(R.id.cancel_button) : null;
            if (cancelButton != null) {
                cancelButton.setOnClickListener(v -> onCancelClick(v));
            }
            refreshContainers();
        }

        private void onDefaultClick(View view) {
            switchMode(AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        private void switchMode(AccountOperationMode mode) {
            // Switching to the current mode does nothing; otherwise the containers and the
            // adapter's item list follow the new mode.
            if (operationMode != mode) {
                operationMode = mode;
                refreshContainers();
                DefaultAccountListAdapter adapter = (DefaultAccountListAdapter) getAdapter();
                if (adapter != null) {
                    adapter.setMode(mode);
                } else {
                    CommonUtils2.logError("DefaultAccountAllocationDialog.switchMode can't switch mode of adapter to: " + mode + " Adapter was not found");
                }
            }
        }

        private void refreshContainers() {
            BaseUIUtil.setVisibleOrGone(selectModeContainer, operationMode == AccountOperationMode.SELECT_ACCOUNT);
            BaseUIUtil.setVisibleOrGone(setDefaultContainer, operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public AccountOperationMode getMode() {
            return operationMode;
        }

        @Override
        public DefaultAccountListAdapter createAdapter(List m_allAccounts, Account selectedAccount, AccountSelectionCallbacks params, Runnable callback, boolean showOpEntries) {
            // Setting a default is offered only when the callbacks report allocation as enabled.
            return new DefaultAccountListAdapter(m_allAccounts, selectedAccount, callback, params.getAccountList(), showOpEntries, params.isAllocationEnabled());
        }

        public final void onSelectClick(View view) {
            applyMode(true);
        }

        public final void onCancelClick(View view) {
            applyMode(false);
        }

        public final void updateDefaultAccount(Account account, DefaultAccountManager m) {
            m.setDefaultAccount(OptionalValue.ofNullable(account), OptionalValue.of(m_defaultAccountProcessor));
        }

        public final void applyMode(boolean doSelectAccount) {
            // The dialog always returns to select mode first. Confirming keeps the adapter's
            // chosen account and cancelling clears it.
            switchMode(AccountOperationMode.SELECT_ACCOUNT);
            DefaultAccountListAdapter adapter = (DefaultAccountListAdapter) getAdapter();
            if (adapter != null) {
                Account selected = adapter.getSelectedAccount();
                final Account selectedAccount = doSelectAccount ? selected : null;
                if (!OrderTypeUtil.equal(selectedAccount, selected)) {
                    adapter.setSelectedAccount(selectedAccount);
                }
                // The manager is contacted only when the result differs from the last account the
                // dialog received. Example: stored A, chosen B gives an updating label and a
                // request for B, and the callback later calls setAccount with the answer.
                if (!OrderTypeUtil.equal(selectedAccount, this.selectedAccount)) {
                    clearDefaultText();
                    DefaultAccountManager.getInstance().runWithInstance((Consumer<DefaultAccountManager>) m -> updateDefaultAccount(selectedAccount, m));
                }
            }
        }

        public final void setAccount(Account account) {
            selectedAccount = account;
            DefaultAccountListAdapter adapter = (DefaultAccountListAdapter) getAdapter();
            if (adapter != null) {
                adapter.setSelectedAccount(account);
                if (m_defaultAccountText != null) {
                    m_defaultAccountText.setText(account != null ? account.getName() : ResourceStrings.getString(R.string.no_default_account));
                }
            }
        }

        public final void clearDefaultText() {
            if (m_defaultAccountText != null) {
                m_defaultAccountText.setText(R.string.updating);
            }
        }

        @Override
        public void cancel() {
            // In default mode, backing out saves the chosen default as the select button does, and
            // the dialog stays open.
            if (operationMode == AccountOperationMode.SELECT_ACCOUNT) {
                super.cancel();
            } else {
                applyMode(true);
            }
        }

        public class DefaultAccountListAdapter extends AccountListAdapter {

            /**
             * The field defaultAccount serves as both the selected account and the default being
             * edited.
             */
            public final List<AccountEntry> allAccounts;
            public final Map<AccountOperationMode, List<AccountEntry>> accountsByMode;
            public Account defaultAccount;
            public boolean canSetDefault;

            public DefaultAccountListAdapter(List<AccountEntry> m_allAccounts, Account selectedAccount, Runnable callback, List<String> accountsFilter, boolean showOpEntries, boolean canSetDefault) {
                super(m_allAccounts, selectedAccount, callback, accountsFilter, showOpEntries);
                this.allAccounts = new ArrayList<>(m_allAccounts);
                Map<AccountOperationMode, List<AccountEntry>> map = new HashMap<>(AccountOperationMode.values().length);
                map.put(AccountOperationMode.SELECT_ACCOUNT, allAccounts);
                // Select mode lists every entry; default mode leaves out MODEL allocations.
                map.put(AccountOperationMode.SET_DEFAULT_ACCOUNT, allAccounts.stream().filter(k -> isNotModel(k)).collect(Collectors.toList()));
                accountsByMode = Collections.unmodifiableMap(map);
                this.canSetDefault = canSetDefault;
            }

            public Account getSelectedAccount() {
                return defaultAccount;
            }

            public void setSelectedAccount(Account selectedAccount) {
                // Rows are rebound only when the account really changes.
                if (!OrderTypeUtil.equal(selectedAccount, this.defaultAccount)) {
                    this.defaultAccount = selectedAccount;
                    notifyAccountsChanged();
                }
            }

            public boolean isDefaultAllowed() {
                return canSetDefault;
            }

            public void setMode(AccountOperationMode mode) {
                setItems(getAccountsForMode(mode));
            }

            public void notifyAccountsChanged() {
                // Rebinds every row, so both the selected and the default icons refresh.
                IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
            }

            @Override
            public AccountListViewHolder createViewHolder(View v) {
                return new AccountViewHolder(v);
            }

            public static boolean isNotModel(AccountEntry k) {
                return k.getDetails().getAllocationType() != AllocationDetailsHolder.AllocationType.MODEL;
            }

            public final List<AccountEntry> getAccountsForMode(AccountOperationMode mode) {
                List<AccountEntry> res = accountsByMode.get(mode);
                // A mode with no list of its own falls back to all accounts.
                return res == null ? allAccounts : res;
            }

            public class AccountViewHolder extends AccountListViewHolder {

                public final ImageView selectedIcon;
                public final ImageView defaultIcon;

                public AccountViewHolder(View itemView) {
                    super(itemView);
                    selectedIcon = (ImageView) itemView.findViewById(R.id.selected_icon);
                    defaultIcon = (ImageView) itemView.findViewById(R.id.default_icon);
                }

                @Override
                public void onItemClick(View view, AccountListItem value) {
                    if (getMode() == AccountOperationMode.SELECT_ACCOUNT) {
                        super.onItemClick(view, value);
                    } else {
                        // The first change of default asks for confirmation; after it is
                        // confirmed, canSetDefault is cleared and later clicks toggle directly.
                        if (isDefaultAllowed()) {
                            final AccountListItem finalValue = value;

                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setTitle(R.string.set_default_account_title).
                                    setMessage(R.string.set_default_account_message).
                                    setPositiveButton(R.string.set_default_account_confirm, (dialog, which) -> onSetDefaultConfirmed(finalValue, dialog, which)).
                                    setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog, which)).
                                    create().show();
                        } else {
                            toggleDefault(value);
                        }
                    }
                }

                @Override
                public void bind(AccountListItem item, boolean isEnabled) {
                    boolean isSelectMode = getMode() == AccountOperationMode.SELECT_ACCOUNT;
                    // In default mode rows are bound as disabled and the selected icon is hidden;
                    // the default icon shows on or off instead.
                    super.bind(item, isSelectMode ? isEnabled : false);

                    Account account = item.getAccount();
                    if (selectedIcon != null) {
                        selectedIcon.setVisibility(isSelectMode && OrderTypeUtil.equal(account, getSelectedAccount()) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (defaultIcon != null) {
                        defaultIcon.setVisibility(isSelectMode ? View.GONE : View.VISIBLE);
                        defaultIcon.setImageResource(isSelectMode || !OrderTypeUtil.equal(getDefaultAccount(DefaultAccountListAdapter.this), account) ? R.drawable.default_account_off : R.drawable.default_account_on);
                    }
                }

                public static void ignoreClick(DialogInterface dialog, int which) {
                    // nothing to do
                }

                public final void onSetDefaultConfirmed(AccountListItem item, DialogInterface dialog, int which) {
                    toggleDefault(item);
                    setCanSetDefault(false);
                }

                public final void toggleDefault(AccountListItem item) {
                    Account account = item.getAccount();
                    // Example: with no default, clicking A sets A; clicking A again clears it;
                    // clicking B while A is set makes B the default.
                    if (getDefaultAccount(DefaultAccountListAdapter.this) == null) {
                        setDefaultAccountField(account);
                    } else {
                        setDefaultAccountField(OrderTypeUtil.equal(account, getDefaultAccount(DefaultAccountListAdapter.this)) ? null : account);
                    }
                    notifyAccountsChanged();
                }
            }

            public static Account getDefaultAccount(DefaultAccountListAdapter t) {
                return t.defaultAccount;
            }

            private void setDefaultAccountField(Account defaultAccount) {
                this.defaultAccount = defaultAccount;
            }

            private void setCanSetDefault(boolean canSetDefault) {
                this.canSetDefault = canSetDefault;
            }
        }
    }

    /**
     * Account dialog whose current account is the field's value; it closes when an account is
     * selected.
     */
    public class AccountItemDialog extends AccountDialog {
        public AccountItemDialog(Context context, Bundle bundle, AccountSelectionCallbacks params) {
            super(context, bundle, params);
        }

        @Override
        public Account getAccount() {
            return getRawValue();
        }

        @Override
        public void onSelected(Account account) {
            dismiss();
        }
    }
}
