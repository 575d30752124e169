/*
 * Builds the account dialog's entries from the session's allocation holder, optionally led by the
 * all-accounts entry, and wires them into an AccountListAdapter inside an inflated layout with a
 * search field. Typing narrows the entries through filter, which hands the text matches to
 * adapter.setItems. There the callbacks' account list and the aggregate rule filter them again. A
 * tap updates the adapter's selected account and runs onAccountTapped, which passes that account
 * to callbacks.onSelect and then to onSelected, which dismisses. onStart asks the callbacks to
 * refresh each time the dialog starts.
 */
package atws.shared.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.Account;

import atws.app.R;
import atws.shared.app.BaseAlertDialog;

import control.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * The account dialog: the session's accounts (with the all-accounts entry when asked), a search
 * field when asked, the current account selected. A tap hands the account to the callbacks and then
 * to onSelected.
 */
public class AccountDialog extends BaseAlertDialog {

    public static final String EXTRA_SHOW_ALL_ACCOUNTS = "atws.account.dialog.show_all_accounts";
    public static final String EXTRA_SHOW_SUMMARY = "atws.account.dialog.show_summary";
    public static final String EXTRA_SHOW_SEARCH = "atws.account.dialog.show_search";

    public final AccountSelectionCallbacks callbacks;
    public final List<AccountEntry> entries = new ArrayList<>();
    public final AccountListAdapter adapter;

    public AccountDialog(Context context, Bundle bundle, AccountSelectionCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        // This check and the adapter's showOpEntries read the same key with the same default of
        // true, so the aggregate entry is added only when the adapter will also keep it.
        if (bundle.getBoolean(EXTRA_SHOW_ALL_ACCOUNTS, true)) {
            entries.add(new AccountEntry(Account.DEFAULT_ACCOUNT));
        }
        for (Account account : Control.getInstance().getAllocationHolder().getAccounts()) {
            entries.add(new AccountEntry(account));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.account_dialog, null);
        setView(view);
        // The initially marked account comes from getAccount, so a subclass overriding it changes
        // which row starts selected. The callbacks' getAccountList becomes the adapter's name
        // filter.
        adapter = createAdapter(entries, getAccount(), callbacks, this::onAccountTapped, bundle.getBoolean(EXTRA_SHOW_ALL_ACCOUNTS, true));
        RecyclerView list = view.findViewById(R.id.accountList);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        EditText search = view.findViewById(R.id.accountSearch);
        // The search field is visible by default; when it is hidden, entries still pass the
        // adapter's filter once at construction.
        search.setVisibility(bundle.getBoolean(EXTRA_SHOW_SEARCH, true) ? View.VISIBLE : View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit against the full entries list, so deleting characters
                // widens the result again.
                filter(s.toString());
            }
        });
    }

    public AccountListAdapter createAdapter(List allAccounts, Account selectedAccount, AccountSelectionCallbacks params, Runnable callback, boolean showOpEntries) {
        return new AccountListAdapter(allAccounts, selectedAccount, callback, params.getAccountList(), showOpEntries);
    }

    public AccountListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The account shown as chosen when the dialog opens.
     */
    public Account getAccount() {
        return callbacks.getAccount();
    }

    /**
     * The chosen account was handed to the callbacks; the dialog closes.
     */
    public void onSelected(Account account) {
        dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        callbacks.onRefresh();
    }

    public final void onAccountTapped() {
        // Reads the selection that the adapter's onItemClick set just before running this
        // callback.
        Account account = adapter.getSelectedAccount();
        callbacks.onSelect(account);
        onSelected(account);
    }

    /**
     * Shows the accounts whose name contains the text, ignoring case.
     */
    public final void filter(String text) {
        // Trimmed and lower-cased, so an all-blank query shows every entry. For example, " ab "
        // becomes "ab" and matches a display name "Lab Account".
        String needle = text.trim().toLowerCase();
        List<AccountEntry> shown = new ArrayList<>();
        for (AccountEntry entry : entries) {
            if (needle.isEmpty() || entry.getAccount().getDisplayName().toLowerCase().contains(needle)) {
                shown.add(entry);
            }
        }
        // setItems applies the callbacks' name filter and the aggregate rule on top of this text
        // match.
        adapter.setItems(shown);
    }
}
