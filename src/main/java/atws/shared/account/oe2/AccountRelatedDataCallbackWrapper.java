/*
 * RecyclerView adapter over a list of AccountItem rows that narrows them by a case-insensitive
 * text query and marks one account. accountGroups is the full list. applyQuery derives shown from
 * it and the query, and reruns whenever either changes, so counts and positions come from shown.
 * The marked account depends on operationMode: selectedAccount in SET_DEFAULT_ACCOUNT,
 * currentAccount otherwise. Clicks go to the listener given through setListener, and refresh only
 * runs the task the owner supplied.
 */
package atws.shared.account.oe2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import account.Account;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import atws.shared.account.AccountItem;
import atws.shared.account.AccountOperationMode;
import atws.shared.account.AccountRelatedData;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The account list of the chooser sheet. In SELECT_ACCOUNT mode the current account is marked, in
 * SET_DEFAULT_ACCOUNT mode the account picked as the default; masked rows hide the names.
 */
public class AccountRelatedDataCallbackWrapper extends RecyclerView.Adapter<AccountRelatedDataCallbackWrapper.AccountViewHolder> implements Filterable {

    /**
     * Typed List<?>, but every element must be an AccountItem, because applyQuery casts each one.
     */
    private List<?> accountGroups;
    private List<AccountItem> shown;
    /**
     * Starts empty, so the constructor's applyQuery shows every row.
     */
    private String query = "";
    private Account currentAccount;
    private Account selectedAccount;
    private final Runnable refreshTask;
    /**
     * Fixed at construction; it only switches the name view's privacy mode.
     */
    private final boolean masked;
    private AccountOperationMode operationMode = AccountOperationMode.SELECT_ACCOUNT;
    private AccountRelatedData.Listener listener;

    /**
     * groupNames are the account groups of the chooser's listener, from which accountGroups (the
     * rows) were built.
     */
    public AccountRelatedDataCallbackWrapper(List<?> accountGroups, Account currentAccount, Account selectedAccount, Runnable refreshTask,
                                             List<?> groupNames, boolean masked) {
        this.accountGroups = accountGroups;
        this.currentAccount = currentAccount;
        this.selectedAccount = selectedAccount;
        this.refreshTask = refreshTask;
        this.masked = masked;
        // shown must exist before the first getItemCount, which reads it directly.
        applyQuery();
    }

    public List<?> getAccountGroups() {
        return accountGroups;
    }

    /** The rows change; the search stays applied. */
    public void setAccountGroups(List<?> accountGroups) {
        this.accountGroups = accountGroups;
        // The current query is reapplied, so new rows arrive already filtered.
        applyQuery();
        notifyDataSetChanged();
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(Account currentAccount) {
        this.currentAccount = currentAccount;
        notifyDataSetChanged();
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        notifyDataSetChanged();
    }

    public void setListener(AccountRelatedData.Listener listener) {
        this.listener = listener;
    }

    public void setOperationMode(AccountOperationMode mode) {
        operationMode = mode;
        // A mode change moves the mark between currentAccount and selectedAccount, so all rows
        // redraw.
        notifyDataSetChanged();
    }

    /** Rebuilds the rows from the account list. */
    public void refresh() {
        refreshTask.run();
    }

    /**
     * Counts all rows, including those the query hides.
     */
    public int accountCount() {
        return accountGroups.size();
    }

    /** The row of the marked account, -1 when it is not shown. */
    public int getSelectedPosition() {
        // The position is within shown, so a marked account hidden by the query gives -1 even
        // though it is in accountGroups.
        Account marked = markedAccount();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getAccount().equals(marked)) {
                return i;
            }
        }
        return -1;
    }

    private Account markedAccount() {
        return operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT ? selectedAccount : currentAccount;
    }

    private void applyQuery() {
        List<AccountItem> result = new ArrayList<>();
        // For example, query "ab" keeps an account whose display name is "Lab-1".
        String lower = query.toLowerCase();
        for (Object o : accountGroups) {
            AccountItem item = (AccountItem) o;
            if (lower.isEmpty() || item.getAccount().displayName().toLowerCase().contains(lower)) {
                result.add(item);
            }
        }
        shown = result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // performFiltering only passes the text along, with null becoming "". Matching
                // happens in publishResults, which Android runs on the UI thread, so shown is
                // never replaced from the filter's worker thread.
                results.values = constraint != null ? constraint.toString() : "";
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = (String) results.values;
                applyQuery();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.oe2_account_row, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        final AccountItem item = shown.get(position);
        Account account = item.getAccount();
        // Set on every bind, because recycled holders may carry another row's state.
        holder.nameView.setMode(masked ? PrivacyDisplayMode.MASK : PrivacyDisplayMode.NORMAL);
        holder.nameView.setText(account.displayName());
        // The mark is recomputed through markedAccount on each bind, so it follows the operation
        // mode.
        holder.itemView.setSelected(account.equals(markedAccount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setListener is called are ignored.
                if (listener != null) {
                    listener.onAccountClicked(item);
                }
            }
        });
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public final FormattedTextView nameView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            nameView = (FormattedTextView) itemView.findViewById(ViewIds.account_name);
        }
    }
}
