package atws.shared.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;
import account.AccountFilter;
import account.AllocationDataHolder;
import app.logging.StringUtils;
import atws.shared.account.AccountChooserCallback;
import atws.shared.account.AccountChooserDialog;
import atws.shared.account.ExpandableAllocationDisplayMode;
import control.Control;

/**
 * The model of an account choicer: the accounts it offers (the user's accounts, or only the given
 * ids), the account selected in it, and the chooser dialog it opens. With auto-select on, picking
 * an account switches the account of the whole app; otherwise only this choicer's selection
 * changes. Listeners hear every pick.
 */
public class AccountController implements AccountChooserCallback {

    private final View m_view;
    private final List<AccountFilter> m_listeners = new CopyOnWriteArrayList<>();
    private Account m_selectedAccount;
    private boolean m_autoSelect = true;
    private boolean m_allowAllAccounts;
    private boolean m_expandedOnOpen = true;
    private ExpandableAllocationDisplayMode m_displayMode;
    private List<String> m_selectedIds;
    private AccountChooserDialog m_dialog;

    public AccountController(View view) {
        m_view = view;
    }

    /** Makes the account the selected one of the app. */
    public static void switchAllocation(Account account, boolean updateScreens, Context context) {
        AllocationSelectorController.switchAccount(account, updateScreens, context);
    }

    // ---- accounts offered

    /** The accounts offered: the given ids when set, else every account of the user. */
    public List<Account> getAccounts() {
        List<Account> result = new ArrayList<>();
        if (m_selectedIds != null) {
            for (String id : m_selectedIds) {
                Account account = AllocationDataHolder.findAllocationOrAccount(id);
                if (account != null) {
                    result.add(account);
                }
            }
        } else {
            AllocationDataHolder holder = Control.instance().allocatDataHolder();
            List<Account> accounts = holder != null ? holder.getAccounts() : null;
            if (accounts != null) {
                result.addAll(accounts);
            }
        }
        return result;
    }

    public void setSelectedIds(List<String> ids) {
        m_selectedIds = ids != null ? new ArrayList<>(ids) : null;
    }

    public void setDisplayMode(ExpandableAllocationDisplayMode mode) {
        m_displayMode = mode;
    }

    public ExpandableAllocationDisplayMode getDisplayMode() {
        return m_displayMode;
    }

    // ---- selection

    public Account getSelectedAccount() {
        return m_selectedAccount;
    }

    /** Sets the selection without telling the listeners. */
    public void setSelectedAccount(Account account) {
        m_selectedAccount = account;
    }

    /** Sets the selection and tells the listeners. */
    public void selectAccount(Account account) {
        m_selectedAccount = account;
        for (AccountFilter listener : m_listeners) {
            listener.accountSelected(account);
        }
    }

    /** Selects the offered account with that id; nothing happens when none has it. */
    public void setRowHeight(long accountId) {
        String id = String.valueOf(accountId);
        for (Account account : getAccounts()) {
            if (StringUtils.areEqual(account.getAccountId(), id)) {
                selectAccount(account);
                return;
            }
        }
    }

    public void addListener(AccountFilter listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(AccountFilter listener) {
        m_listeners.remove(listener);
    }

    // ---- settings

    public boolean isAutoSelect() {
        return m_autoSelect;
    }

    public void setAutoSelect(boolean autoSelect) {
        m_autoSelect = autoSelect;
    }

    /** Whether "all accounts" is offered too. */
    public boolean isAllowAllAccounts() {
        return m_allowAllAccounts;
    }

    public void setAllowAllAccounts(boolean allowAllAccounts) {
        m_allowAllAccounts = allowAllAccounts;
    }

    /** Whether the chooser opens with every account shown, rather than the selected one only. */
    public boolean isExpandedOnOpen() {
        return m_expandedOnOpen;
    }

    public void setExpandedOnOpen(boolean expandedOnOpen) {
        m_expandedOnOpen = expandedOnOpen;
    }

    // ---- chooser dialog

    /** Opens the chooser dialog over the choicer. */
    public void show15() {
        dismissDialog();
        Bundle state = new Bundle();
        state.putBoolean(AccountChooserDialog.ALLOW_ALL_ACCOUNTS_KEY, m_allowAllAccounts);
        state.putBoolean(AccountChooserDialog.AUTO_SELECT_KEY, m_autoSelect);
        state.putBoolean(AccountChooserDialog.EXPANDED_ON_OPEN_KEY, m_expandedOnOpen);
        Account selected = m_selectedAccount != null ? m_selectedAccount : Control.instance().getSelectedAccount();
        state.putString(AccountChooserDialog.SELECTED_ACCOUNT_KEY, selected != null ? selected.getAccountId() : null);
        m_dialog = new AccountChooserDialog(m_view.getContext(), state, this);
        m_dialog.show();
    }

    public void dismissDialog() {
        AccountChooserDialog dialog = m_dialog;
        m_dialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public List<String> getAccountIds() {
        List<String> ids = new ArrayList<>();
        for (Account account : getAccounts()) {
            ids.add(account.getAccountId());
        }
        return ids;
    }

    @Override
    public void onAccountSelected(Account account) {
        if (m_autoSelect) {
            switchAllocation(account, true, m_view.getContext());
        }
        selectAccount(account);
        m_dialog = null;
    }

    @Override
    public void onClose() {
        m_dialog = null;
    }
}
