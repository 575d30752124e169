/*
 * Lists the accounts in a selectable RecyclerView adapter backed by a plain array. setAccounts
 * swaps the array and redraws every row. Each row's holder writes the account's display name and
 * is bound to this adapter through the shared SelectableAdapter holder.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import directdebit.Account;

/**
 * The accounts direct debit may be set up for; a tapped account is reported to the click
 * listener.
 */
public class DdAccountAdapter extends SelectableAdapter {
    private final LayoutInflater inflater;
    private Account[] accounts;

    public DdAccountAdapter(Context context) {
        // Starts with an empty array, so the list shows no rows until setAccounts is called.
        this(context, new Account[0]);
    }

    public DdAccountAdapter(Context context, Account[] accounts) {
        super(0, 1);
        this.inflater = LayoutInflater.from(context);
        this.accounts = accounts;
    }

    public void setAccounts(Account[] accounts) {
        // The array itself is kept. Every row is redrawn because the new array may differ in any
        // position.
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public Account getItem(int position) {
        // There is no range check; an out-of-range position throws ArrayIndexOutOfBoundsException.
        return accounts[position];
    }

    @Override
    public int indexOfItem(Object item) {
        for (int i = 0; i < accounts.length; i++) {
            // Matches by identity, not equals, so an equal but different Account object gives -1.
            if (accounts[i] == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return accounts.length;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder gets this adapter so that its taps reach the adapter's selection.
        return new AccountViewHolder(inflater.inflate(R.layout.lorvavia_directdebit_account_item, parent, false), this);
    }

    public static class AccountViewHolder extends SelectableAdapter.ViewHolder {
        private final TextView nameView;

        public AccountViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            nameView = view.findViewById(R.id.accountNameTextView);
        }

        @Override
        public void bindItem(Object item) {
            // The bound item must be an Account, or the cast throws.
            nameView.setText(((Account) item).getDisplayName());
        }
    }
}
