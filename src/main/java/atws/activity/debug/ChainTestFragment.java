/*
 * Runs a debug screen that loads an option chain for a contract id typed by the user, lists its
 * expirations, and on selection loads and lists the strike rows of one expiration. Each load keeps
 * its request in a field and captures it in the callback; a result is applied through postToUi
 * only if that request is still the current one, so older responses are dropped. Two RecyclerView
 * adapters read the fragment's expirations and contracts lists directly and are refreshed with
 * notifyDataSetChanged after each swap.
 */
package atws.activity.debug;

import app.optionchain.ExpirationChain;
import app.optionchain.ExpirationData;
import app.optionchain.LoadCallback;
import app.optionchain.OptionChain;
import app.optionchain.StrikeRow;

import app.contracts.SecurityType;

import text.StringHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * The expirations list holds ExpirationData items and contracts holds StrikeRow items; both are
 * raw lists replaced wholesale by load callbacks or selection and read by the adapters.
 */
public class ChainTestFragment extends BaseFragment {
    public View requestContractsButton;
    public TextView loadedContractsLabel;
    public RecyclerView expirationsList;
    public RecyclerView contractsList;

    // loaded chain components
    public List expirations = new ArrayList();
    public ExpirationData selectedExpiration;
    /**
     * The latest chain request; the load callback compares its own request against this field to
     * discard stale results.
     */
    public OptionChain chainRequest;
    /**
     * The ExpirationChain at the selected position, set by selectExpiration and loaded by
     * requestContracts.
     */
    public ExpirationChain contractsRequest;
    public List contracts = new ArrayList();

    @Override
    public String loggerName() {
        return "ChainTestFragment";
    }

    @Override
    public String toString() {
        return "Chain";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chain_test, container, false);

        root.findViewById(R.id.request_expirations).setOnClickListener(this::onRequestExpirationsClick);

        requestContractsButton = root.findViewById(R.id.request_contracts);
        requestContractsButton.setOnClickListener(this::onRequestContractsClick);
        // Starts disabled so contracts cannot be requested before selectExpiration sets
        // contractsRequest.
        requestContractsButton.setEnabled(false);

        loadedContractsLabel = root.findViewById(R.id.loaded_contracts);

        // Setup RecyclerView for Expirations
        expirationsList = root.findViewById(R.id.expirations);
        expirationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        expirationsList.setAdapter(new ExpirationAdapter());

        // Setup RecyclerView for Contracts
        contractsList = root.findViewById(R.id.contracts);
        contractsList.setLayoutManager(new LinearLayoutManager(getContext()));
        contractsList.setAdapter(new ContractAdapter());

        return root;
    }

    public final void requestExpirations() {
        // Reads and trims the id field; an empty value returns without touching any state or
        // label.
        String conidString = ((EditText) getRootView().findViewById(R.id.conidex)).getText().toString().trim();
        if (StringHelper.isEmpty(conidString)) {
            return;
        }

        ((TextView) getRootView().findViewById(R.id.loaded_expirations)).setText("loading expirations...");

        chainRequest = new OptionChain(conidString, null, SecurityType.OPTION.getCode(), null);
        // Captured so the callback can tell whether a newer request replaced chainRequest.
        // Example: request A, then B; if A finishes last, A differs from chainRequest and its list
        // is ignored.
        final OptionChain request = chainRequest;

        request.load(false, new LoadCallback() {
            @Override
            public void onSuccess() {
                // The count is logged before the swap is posted.
                final List loaded = request.getExpirations();
                CommonUtils2.logError("loaded " + loaded.size() + " expirations: " + loaded);
                // The list is swapped and the view refreshed on the UI thread by
                // onExpirationsLoaded.
                postToUi(() -> onExpirationsLoaded(loaded));
            }

            // Failures are only logged; the label keeps saying loading expirations.
            @Override
            public void onError(String message) {
                CommonUtils2.logError("fail: " + message);
            }

            private void onExpirationsLoaded(List loaded) {
                if (request == chainRequest) {
                    expirations = loaded;
                    updateExpirationsView();
                }
            }
        });
    }

    public final void requestContracts() {
        // Does nothing until an expiration has been selected.
        if (contractsRequest != null) {
            loadedContractsLabel.setText("loading contracts...");
            final ExpirationChain request = contractsRequest;
            request.load(new LoadCallback() {
                @Override
                public void onSuccess() {
                    final List loaded = request.getContracts();
                    CommonUtils2.logError("loaded " + loaded.size() + " contracts: " + loaded);
                    postToUi(() -> onContractsLoaded(loaded));
                }

                @Override
                public void onError(String message) {
                    CommonUtils2.logError("fail: " + message);
                }

                private void onContractsLoaded(List loaded) {
                    // Same staleness check as for expirations: only the request still held in
                    // contractsRequest updates the list.
                    if (request == contractsRequest) {
                        contracts = loaded;
                        refreshContractsView();
                    }
                }
            });
        }
    }

    public final void updateExpirationsView() {
        ((TextView) getRootView().findViewById(R.id.loaded_expirations)).setText("loaded " + expirations.size() + " expirations");
        expirationsList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The position indexes both expirations and chainRequest.getContracts(), so the two lists are
     * expected to line up item for item. Contracts the chain already holds are shown at once, and
     * a null list becomes empty so getItemCount can call size.
     */
    public final void selectExpiration(int position) {
        selectedExpiration = (ExpirationData) expirations.get(position);
        ((TextView) getRootView().findViewById(R.id.selected)).setText(selectedExpiration.getId());
        ExpirationChain data = (ExpirationChain) chainRequest.getContracts().get(position);
        contractsRequest = data;
        contracts = contractsRequest.getContracts();
        if (contracts == null) {
            contracts = new ArrayList();
        }
        contractsList.getAdapter().notifyDataSetChanged();
        loadedContractsLabel.setText("");

        // Enabled only here, once contractsRequest is non-null.
        requestContractsButton.setEnabled(true);
    }

    public final void refreshContractsView() {
        contractsList.getAdapter().notifyDataSetChanged();
        loadedContractsLabel.setText("loaded " + contracts.size() + " contracts");
    }

    public class ExpirationAdapter extends RecyclerView.Adapter<ExpirationAdapter.ExpirationViewHolder> {
        @NonNull
        @Override
        public ExpirationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_expiration_row, parent, false);
            return new ExpirationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ExpirationViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Reads the live field, so the count follows whatever list the last load assigned.
            return expirations.size();
        }

        public class ExpirationViewHolder extends RecyclerView.ViewHolder {
            public final TextView idText;
            public final TextView dateText;
            public final TextView regularText;
            public final TextView tradingClassText;
            /**
             * Updated by bind on each rebind; the click listener set in the constructor reads it
             * at click time, so a recycled holder selects its current row.
             */
            public int position;

            public ExpirationViewHolder(@NonNull View itemView) {
                super(itemView);
                idText = itemView.findViewById(R.id.id);
                dateText = itemView.findViewById(R.id.date);
                regularText = itemView.findViewById(R.id.regular);
                tradingClassText = itemView.findViewById(R.id.tradingClass);
                itemView.setOnClickListener(v -> selectExpiration(position));
            }

            private void bind(int position) {
                this.position = position;
                // Rows are cast to ExpirationData; any other element type fails here.
                ExpirationData data = (ExpirationData) expirations.get(position);
                idText.setText(data.getId());
                dateText.setText(data.getDate());
                regularText.setText("regular=" + data.isRegular());
                tradingClassText.setText(data.getTradingClass());
            }
        }
    }

    public class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.ContractViewHolder> {
        @NonNull
        @Override
        public ContractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_contract_row, parent, false);
            return new ContractViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContractViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return contracts.size();
        }

        public class ContractViewHolder extends RecyclerView.ViewHolder {
            public final TextView strikeText;
            public final TextView callText;
            public final TextView putText;

            public ContractViewHolder(@NonNull View itemView) {
                super(itemView);
                strikeText = itemView.findViewById(R.id.strike);
                callText = itemView.findViewById(R.id.call);
                putText = itemView.findViewById(R.id.put);
            }

            public final void bind(int position) {
                // Rows are cast to StrikeRow; strike, call and put are shown as returned.
                StrikeRow data = (StrikeRow) contracts.get(position);
                strikeText.setText(data.getStrike());
                callText.setText(data.getCall());
                putText.setText(data.getPut());
            }
        }
    }

    private void onRequestExpirationsClick(View view) {
        requestExpirations();
    }

    private void onRequestContractsClick(View view) {
        requestContracts();
    }
}
