/*
 * Shows a list of security-type filters and a button that clears recent searches.
 * createContentView inflates the layout and builds a FilterLogic from every security type except
 * the "no type" ones, together with user storage. It then hands that logic to a FilterAdapter for
 * the RecyclerView. The screen needs no data subscription, so createSubscription returns the
 * shared no-subscription value.
 */
package atws.activity.selectcontract;

import app.contracts.SecurityType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.search.RecentSearchDbHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.UserPersistentStorage;

import app.contractsearch.FilterAdapter;
import app.contractsearch.FilterLogic;

import java.util.ArrayList;
import java.util.List;

public class FilterResultFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public FilterAdapter adapter;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_result, container, false);
        recyclerView = view.findViewById(R.id.list);

        // Copied into a new ArrayList so removeAll works on a list this fragment owns and leaves
        // the source collection unchanged.
        List<SecurityType> secTypes = new ArrayList<>(SecurityType.getAllTypes());
        secTypes.removeAll(SecurityType.getNoTypes());

        adapter = new FilterAdapter(new FilterLogic(secTypes, UserPersistentStorage.instance()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.clear_recently_searched).setOnClickListener(v -> clearRecentSearches(v));

        return view;
    }

    private void clearRecentSearches(View v) {
        // Clears the recent-search store through the application context, not the activity itself,
        // then confirms with a long toast.
        RecentSearchDbHelper.Companion.getInstance(requireActivity().getApplicationContext(), null).clear();
        Toast.makeText(requireActivity(), R.string.CLEAR_RECENTLY_SEARCHED_TOAST, Toast.LENGTH_LONG).show();
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subKey, Object... keys) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public String loggerName() {
        return "FilterResultFragment";
    }
}
