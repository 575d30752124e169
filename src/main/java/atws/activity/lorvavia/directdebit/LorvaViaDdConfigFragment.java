/*
 * Lists direct-debit accounts in a vertical RecyclerView with dividers and reports a tapped
 * account, with its row view, to a ConfigListener. Accounts may arrive before or after attachment:
 * setAccounts always stores them and forwards them once the adapter exists, and onAttachGuarded2
 * builds the adapter from any accounts already stored.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import directdebit.Account;

public class LorvaViaDdConfigFragment
        extends LorvaViaBaseFragment
{
    private DdAccountAdapter adapter;
    private Account[] accounts;
    private ConfigListener listener;

    public interface ConfigListener {
        void onAccountClick(Account account, View rootView);
    }

    @Override
    public int getTitleRes() {
        return R.string.LORVAVIA_DIRECTDEBIT_CONFIG_TITLE;
    }

    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
        if (adapter != null)
            adapter.setAccounts(accounts);
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        // Built only once, so a later attach keeps the same adapter, its accounts and its click
        // handler.
        if (adapter == null) {
            adapter = accounts != null ? new DdAccountAdapter(context, accounts) : new DdAccountAdapter(context);
            adapter.setItemClickListener(new SelectableAdapter.ItemClickListener() {
                @Override
                public void onItemClick(SelectableAdapter _adapter, Object item, View rootView) {
                    handleClick(_adapter, (Account) item, rootView);
                }

                private void handleClick(SelectableAdapter adapter, Account account, View rootView) {
                    // The listener is read at tap time, so setListener may come after attach; taps
                    // with no listener or a null item do nothing.
                    if (listener != null && account != null)
                        listener.onAccountClick(account, rootView);
                }
            });
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_directdebit_config_fragment, container, false);
        RecyclerView accRecycler = (RecyclerView) view.findViewById(R.id.accountRecyclerView);
        accRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(accRecycler.getContext(), LinearLayoutManager.VERTICAL, false);
        accRecycler.setLayoutManager(layoutManager);
        // The adapter from onAttachGuarded2 is reused for every newly created view.
        accRecycler.setAdapter(adapter);
        accRecycler.addItemDecoration(new DividerItemDecoration(container.getContext(), layoutManager.getOrientation()));
        return view;
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdConfigFragment";
    }
}
