/*
 * Lists futures spreads in a RecyclerView backed by a FutureSpreadSubscription built from the
 * fragment arguments, with a loading sign shown until spreads are available. onViewReady sets up
 * the list and calls showSpreads at once if the subscription already holds spreads; showSpreads
 * swaps the loading sign for a new SpreadAdapter. changeExchange clears the list and restarts
 * loading through the subscription. Tapping a spread records its key on the subscription and opens
 * a bottom sheet. saveState keeps the scroll position under "frontstate", and clearRootView drops
 * all view references.
 */
package atws.activity.futurespread;

import spreadui.FutureContract;
import spreadui.SpreadAdapter;
import spreadui.SpreadData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;

import futurespread.FutureSpreadSubscription;

import subscription.FutureSpreadBaseSubscription;

import java.util.List;

import org.json.JSONException;

public class FutureSpreadFragment extends BaseFragment<FutureSpreadBaseSubscription> implements SpreadAdapter.SpreadListener {

    /**
     * These view fields are set in onViewReady and showSpreads and nulled in clearRootView.
     */
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public SpreadAdapter adapter;
    public View loadingView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        return inflater.inflate(R.layout.futures_spread_fragment, container, false);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {

    }

    @Override
    public boolean shouldWrapView() {
        return true;
    }

    @Override
    public SpreadData getSpreadData() {

        FutureSpreadBaseSubscription subscription = getSubscription();

        if (subscription != null) {
            return subscription.getSpreadData();
        }

        // Without a subscription, callers get an empty SpreadData rather than null.
        return new SpreadData();
    }

    public void refreshSpreads() {

        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // recyclerView is not null-checked, so this must run only between onViewReady and
        // clearRootView.
        recyclerView.invalidate();

        final FutureSpreadBaseSubscription subscription = getSubscription();

        if (subscription != null) {
            // resetSpreads is called after the adapter is cleared, so the list is already empty
            // when the subscription resets.
            subscription.resetSpreads();
        }
    }

    @Override
    public void clearRootView() {

        super.clearRootView();

        adapter = null;
        loadingView =null;
        layoutManager = null;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        } 
    }

    @Override
    public void saveState(Bundle state) {

        if (layoutManager != null) {
            // The layout manager's scroll state is saved here and read back in onViewReady under
            // the same "frontstate" key.
            state.putParcelable("frontstate", layoutManager.onSaveInstanceState());
        }
        super.saveState(state);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {

        super.onViewReady(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loadingSign);
        // The loading sign stays visible until showSpreads finds spreads.
        loadingView.setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(R.id.spreads_recycler_view);
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        recyclerView.setLayoutManager(layoutManager);

        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // requireSubscription throws if no subscription exists. Scroll state is restored only
        // after showSpreads has attached the adapter, so the saved position has rows to apply to.
        if (requireSubscription().getSpreads() != null) {
            showSpreads();

            if (savedInstanceState != null) {
                layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("frontstate"));
            }
        }
    }

    @Override
    public FutureSpreadBaseSubscription createSubscription(SubscriptionKey subscriptionKey, Object... args) {

        Bundle arguments = getArguments();

        if (arguments == null) {
            // The subscription is built entirely from the arguments parsed by
            // FutureSpreadArguments.fromBundle, so it cannot be created without them.
            throw new IllegalArgumentException("Can not create FutureSpreadSubscription");
        }

        return new FutureSpreadSubscription(getSubscriptionCallbacks(), FutureSpreadArguments.Companion.fromBundle(arguments));
    }

    public void changeExchange(String exchange) {

        // Selecting the exchange already in use does nothing, so repeated spinner callbacks cause
        // no reload. getSubscription is assumed to be non-null here.
        if (exchange.equals(getSubscription().getExchange())) return;

        refreshSpreads();
        // The list stays detached and the loading sign visible until showSpreads attaches a new
        // adapter for the new exchange.
        recyclerView.setAdapter(null);
        loadingView.setVisibility(View.VISIBLE);
        getSubscription().changeExchange(exchange);
    }

    public void showSpreads() {

        List<FutureContract> spreads = getSubscription().getSpreads();

        if (spreads != null) {
            loadingView.setVisibility(View.GONE);
            // A new adapter is built on each call, with this fragment as the click and scroll
            // listener.
            adapter = new SpreadAdapter(spreads, this, getSubscription().getSpreadData());
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void scrollToPositionIfHidden(int position) {

        // Example: if the last fully visible row is 7, position 9 scrolls and position 5 does not.
        // Equal positions also scroll, and so does the -1 returned when no row is fully visible.
        if (layoutManager.findLastCompletelyVisibleItemPosition() <= position) {
            layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public String getSubscriptionName() {

        return "FutureSpreadFragment";
    }

    @Override
    public void onSpreadClicked(FutureContract contract) {
        final FutureSpreadBaseSubscription subscription = getSubscription();

        if (subscription == null) return;

        // The selected key is stored before the bottom sheet is built from getBottomSheetData.
        subscription.setSelectedKey(contract.getKey());

        FutureSpreadBottomSheetDialogFragment bottomSheetDialogFragment = FutureSpreadBottomSheetDialogFragment.newInstance(contract, subscription.getBottomSheetData());
        // The child fragment manager ties the dialog's lifecycle to this fragment.
        bottomSheetDialogFragment.show(getChildFragmentManager(), "FutureSpreadBottomSheetDialogFragment");
    }
}
