/*
 * Holds the visible subset of account entries for a RecyclerView and tracks the selected account.
 * setItems rebuilds items from a given list. It keeps entries whose display name the filter lists,
 * or all of them when the filter is null or empty, and drops aggregate accounts unless
 * showOpEntries is set. Rows bind the name, the selected mark and the enabled state. Tapping an
 * enabled row sets the selection, redraws every row and runs the owner's callback.
 */
package atws.shared.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import account.Account;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;

import common.OrderTypeUtil;

/**
 * The accounts of the account dialog. With a filter only the accounts whose display name it lists
 * are shown; aggregate entries (all accounts) only when operation entries are asked for. A tap
 * makes the row's account the selected one and runs the dialog's callback.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountListViewHolder> {

    public final List<AccountEntry> items = new ArrayList<>();
    public final List<String> accountsFilter;
    public final boolean showOpEntries;
    public final Runnable callback;
    public Account selectedAccount;

    public AccountListAdapter(List<AccountEntry> entries, Account selectedAccount, Runnable callback, List<String> accountsFilter, boolean showOpEntries) {
        this.selectedAccount = selectedAccount;
        this.callback = callback;
        this.accountsFilter = accountsFilter;
        this.showOpEntries = showOpEntries;
        setItems(entries);
    }

    public void setItems(List<AccountEntry> entries) {
        items.clear();
        for (AccountEntry entry : entries) {
            Account account = entry.getAccount();
            // Matching is by exact, case-sensitive display name through List.contains.
            boolean listed = accountsFilter == null || accountsFilter.isEmpty() || accountsFilter.contains(account.getDisplayName());
            // For example, with showOpEntries false, an entry that Account.isAggregate reports as
            // aggregate is dropped even if its name passed the filter.
            if (listed && (showOpEntries || !Account.isAggregate(account))) {
                items.add(entry);
            }
        }
        // A full refresh, since items was rebuilt wholesale.
        notifyDataSetChanged();
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(Account account) {
        selectedAccount = account;
        // Every row is rebound, so the old row loses its mark and the new one gains it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AccountListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_dialog_row, parent, false));
    }

    public AccountListViewHolder createViewHolder(View view) {
        return new AccountListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountListViewHolder holder, int position) {
        AccountEntry entry = items.get(position);
        holder.bind(entry, entry.getAccount().isEnabled());
    }

    /**
     * A row: the account's name, tappable while the account is enabled.
     */
    public class AccountListViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;

        public AccountListViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.account_name);
        }

        public void bind(AccountListItem item, boolean isEnabled) {
            Account account = item.getAccount();
            nameView.setText(account.getDisplayName());
            // The selection is compared through OrderTypeUtil.equal, not by reference.
            nameView.setSelected(OrderTypeUtil.equal(account, getSelectedAccount()));
            itemView.setEnabled(isEnabled);
            // Disabled rows get a null listener, so a recycled holder does not keep the click
            // handler of an earlier enabled row.
            itemView.setOnClickListener(isEnabled ? view -> onItemClick(view, item) : null);
        }

        public void onItemClick(View view, AccountListItem value) {
            // The selection is updated before the callback, so the callback can read it through
            // getSelectedAccount.
            setSelectedAccount(value.getAccount());
            if (callback != null) {
                callback.run();
            }
        }
    }
}
