package atws.activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import ddmodel.AccountRelatedDataCallbackWrapper;

import directdebit.Account;
import directdebit.DirectDebitItem;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;

/**
 * The list of all direct debit requests and deposited checks of the user's accounts, of the types
 * the filter selects (1 requests, 2 checks), with the offer to set direct debit up (while an
 * account allows it and the offer was not swiped away) and a row that shows more.
 */
public class LorvaViaDdAllRequestsFragment extends LorvaViaDdRequestsFragment<LorvaViaDdAllRequestsFragment.RequestsListener, DirectDebitItem> {
    private static final String SHOW_ONLY_REQUESTS = "LorvaViaDdAllRequestsFragment.showOnlyRequests";

    private RecyclerView recyclerView;
    private CheckBox requestsFilter;
    private CheckBox checksFilter;
    private int types = 3;

    public interface RequestsListener extends LorvaViaDdRequestsFragment.RequestsListener {
        void onItemClick(DirectDebitItem item, View rootView);

        /**
         * The filter now selects these types.
         */
        void onFilterChanged(int types);

        /**
         * Direct debit is to be set up.
         */
        void onConfigurationRequested();

        @Override
        default void onItemClick(AccountRelatedDataCallbackWrapper request, View rootView) {
            onItemClick((DirectDebitItem) request, rootView);
        }
    }

    /**
     * The arguments of the fragment: its title, and whether the filter is hidden (only requests
     * shown).
     */
    public static Bundle newInstance(int titleRes, boolean showOnlyRequests) {
        Bundle args = LorvaViaBaseFragment.createTitleArgs(titleRes);
        args.putBoolean(SHOW_ONLY_REQUESTS, showOnlyRequests);
        return args;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_directdebit_requests_fragment, container, false);
        recyclerView = view.findViewById(R.id.requestRecyclerView);
        requestsFilter = view.findViewById(R.id.requestsFilterCheckBox);
        checksFilter = view.findViewById(R.id.checksFilterCheckBox);
        boolean showOnlyRequests = getArguments() != null && getArguments().getBoolean(SHOW_ONLY_REQUESTS);
        BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.filterPanel), !showOnlyRequests);
        bindFilter();
        CompoundButton.OnCheckedChangeListener filterListener = (button, checked) -> onFilterClicked();
        requestsFilter.setOnCheckedChangeListener(filterListener);
        checksFilter.setOnCheckedChangeListener(filterListener);
        return view;
    }

    /**
     * The configure button of the screen's header opens the setting up of direct debit.
     */
    public void setAttachedView(View view) {
        view.setOnClickListener(v -> {
            RequestsListener listener = (RequestsListener) getListener();
            if (listener != null) {
                listener.onConfigurationRequested();
            }
        });
    }

    /**
     * Shows the rows of the accounts of the types given, the rows at the positions given expanded.
     */
    public void setFilterAndPositions(int types, Account[] accounts, int... positions) {
        this.types = types;
        bindFilter();
        setRequests(buildRows(accounts, types), positions);
    }

    /**
     * Selects the types in the filter; the rows follow when accounts are set.
     */
    public void applyFilter(int types) {
        this.types = types;
        bindFilter();
    }

    @Override
    public AccountRelatedDataCallbackWrapper[] filterRequests(AccountRelatedDataCallbackWrapper[] requests, boolean enrollDismissed) {
        if (!enrollDismissed) {
            return requests;
        }
        List<AccountRelatedDataCallbackWrapper> rows = new ArrayList<>();
        for (AccountRelatedDataCallbackWrapper row : requests) {
            if (!(row instanceof DirectDebitItem) || ((DirectDebitItem) row).getType() != DirectDebitItem.TYPE_ENROLL) {
                rows.add(row);
            }
        }
        return rows.toArray(new AccountRelatedDataCallbackWrapper[0]);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public boolean isClickEnabled() {
        return true;
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdAllRequestsFragment";
    }

    private static DirectDebitItem[] buildRows(Account[] accounts, int types) {
        List<DirectDebitItem> rows = new ArrayList<>();
        boolean canEnroll = false;
        for (Account account : accounts) {
            canEnroll |= account.isSupported();
            if ((types & 1) != 0) {
                for (DirectDebitItem request : account.getRequests()) {
                    rows.add(request);
                }
            }
            if ((types & 2) != 0) {
                for (DirectDebitItem check : account.getChecks()) {
                    rows.add(check);
                }
            }
        }
        boolean hasTransactions = !rows.isEmpty();
        if (canEnroll) {
            rows.add(0, new DirectDebitItem(DirectDebitItem.TYPE_ENROLL, StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_CONFIG_TITLE)));
        }
        if (hasTransactions) {
            rows.add(new DirectDebitItem(DirectDebitItem.TYPE_MORE, StringResources.getString(R.string.SHOW_MORE)));
        }
        return rows.toArray(new DirectDebitItem[0]);
    }

    private void bindFilter() {
        if (requestsFilter != null) {
            requestsFilter.setChecked((types & 1) != 0);
            checksFilter.setChecked((types & 2) != 0);
        }
    }

    /**
     * At least one type stays selected.
     */
    private void onFilterClicked() {
        int selected = (requestsFilter.isChecked() ? 1 : 0) | (checksFilter.isChecked() ? 2 : 0);
        if (selected == 0) {
            bindFilter();
            return;
        }
        if (selected != types) {
            types = selected;
            RequestsListener listener = (RequestsListener) getListener();
            if (listener != null) {
                listener.onFilterChanged(selected);
            }
        }
    }
}
