/*
 * Builds a single-choice list of accounts from a state Bundle and a callback, and hands the picked
 * account back through that callback. The constructor reads the Bundle keys and turns each id the
 * callback offers into an Account, dropping ids that find none. showRows then renders the rows. A
 * tap either expands a collapsed list or calls select, which notifies the callback, dismisses and
 * then calls onClose. Cancelling calls only onClose. onStart picks at once when the list holds
 * exactly one account and auto-select is on.
 */
package atws.shared.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import account.Account;
import account.AllocationDataHolder;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The account chooser shown under an account selector: the accounts of the callback, the "all
 * accounts" entry when allowed, the selected one checked. Collapsed, it shows only the selected
 * account until that row is tapped. A pick goes to the callback and closes the chooser; a single
 * account is picked at once when auto-select is on.
 */
public class AccountChooserDialog extends Dialog {

    public static final String ALLOW_ALL_ACCOUNTS_KEY = "account_chooser_allow_all_accounts";
    public static final String AUTO_SELECT_KEY = "account_chooser_auto_select";
    public static final String SELECTED_ACCOUNT_KEY = "account_chooser_selected_account";
    public static final String EXPANDED_ON_OPEN_KEY = "account_chooser_expanded_on_open";
    public static final String COLLAPSED_KEY = "account_chooser_collapsed";

    public final AccountChooserCallback callback;
    public final List<Account> accounts = new ArrayList<>();
    public final ListView listView;
    public final String selectedId;
    public boolean collapsed;
    public final boolean autoSelect;

    public AccountChooserDialog(Context context, Bundle state, AccountChooserCallback callback) {
        super(context);
        this.callback = callback;
        selectedId = state.getString(SELECTED_ACCOUNT_KEY);
        // The list starts collapsed only when COLLAPSED_KEY is true and EXPANDED_ON_OPEN_KEY is
        // explicitly false. That key defaults to true, so a Bundle that sets only COLLAPSED_KEY
        // still opens expanded.
        collapsed = state.getBoolean(COLLAPSED_KEY, false) && !state.getBoolean(EXPANDED_ON_OPEN_KEY, true);
        // The all-accounts entry goes first; it is allowed when the key is absent.
        if (state.getBoolean(ALLOW_ALL_ACCOUNTS_KEY, true)) {
            accounts.add(Account.DEFAULT_ACCOUNT);
        }
        for (String id : callback.getAccountIds()) {
            // Ids that find neither an allocation nor an account are skipped, so the list can be
            // shorter than getAccountIds.
            Account account = AllocationDataHolder.findAllocationOrAccount(id);
            if (account != null) {
                accounts.add(account);
            }
        }
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The Account is read from the current adapter by position, so it stays right after
        // showRows swaps in a collapsed or expanded adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> onRowClicked((Account) parent.getItemAtPosition(position)));
        setContentView(listView);
        setCanceledOnTouchOutside(true);
        // Cancelling, by back or by a touch outside, reports only onClose; onAccountSelected is
        // not called.
        setOnCancelListener(dialog -> callback.onClose());
        // Defaults to on; it is read here and acted on in onStart.
        autoSelect = state.getBoolean(AUTO_SELECT_KEY, true);
        showRows();
    }

    /**
     * Shown with a single account to offer and auto-select on: that account is picked at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Counts the full accounts list, including the all-accounts entry. With all accounts
        // allowed and one resolved id the size is 2, so no auto-pick happens.
        if (autoSelect && accounts.size() == 1) {
            select(accounts.get(0));
        }
    }

    public final void showRows() {
        List<Account> rows = new ArrayList<>();
        for (Account account : accounts) {
            // When collapsed, only rows matching selectedId are kept.
            if (!collapsed || isSelected(account)) {
                rows.add(account);
            }
        }
        // When collapsed and nothing matches selectedId, every account is shown, so a collapsed
        // list is not left blank.
        if (rows.isEmpty()) {
            rows.addAll(accounts);
        }
        // Names are computed once per showRows; getView puts them on the rows in place of the text
        // ArrayAdapter would take from toString.
        List<String> names = new ArrayList<>();
        for (Account account : rows) {
            names.add(account.getDisplayName());
        }
        listView.setAdapter(new ArrayAdapter<Account>(getContext(), android.R.layout.simple_list_item_single_choice, rows) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.widget.TextView view = (android.widget.TextView) super.getView(position, convertView, parent);
                view.setText(names.get(position));
                return view;
            }
        });
        // In the collapsed case the checked row is the single shown row, index 0.
        for (int i = 0; i < rows.size(); i++) {
            if (isSelected(rows.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
    }

    public final boolean isSelected(Account account) {
        return StringUtils.equalsStrings(selectedId, account.accountOrAllocId());
    }

    /**
     * In collapsed mode the first tap only expands the list, whichever row it hits; a later tap
     * selects.
     */
    public final void onRowClicked(Account account) {
        if (collapsed) {
            collapsed = false;
            showRows();
        } else {
            select(account);
        }
    }

    /**
     * The callback gets the account before the dialog is dismissed. dismiss does not fire the
     * cancel listener, so onClose runs once, here.
     */
    public final void select(Account account) {
        callback.onAccountSelected(account);
        dismiss();
        callback.onClose();
    }
}
