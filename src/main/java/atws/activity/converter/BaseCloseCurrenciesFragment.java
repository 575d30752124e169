/*
 * Abstract fragment that shows the account's currencies from a CloseCurrenciesSubscription in a
 * RecyclerView, lets the user pick the ones to close, and enables an action button only while at
 * least one is picked. The subscription reports loading, data and account changes through one
 * listener, which moves the work onto the UI thread through the host activity. Each selection
 * change is written back into the subscription's filtered list. The adapter and later view
 * re-creation restore the selection from that list, and a bottom sheet added as a child fragment
 * is handed the same subscription. Subclasses supply the layout, their extra views, the button and
 * what opening the bottom sheet does.
 */
package atws.activity.converter;

import app.currency.CloseCurrenciesAdapter;
import app.currency.OrderSubmitActivity;

import currency.Currency2;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.table.DividerItemDecoration2;

import java.util.List;

import org.json.JSONException;

import resources.StringResources;

import utils.PrivacyModeSnackbar;

/**
 * Provides UI for closing all non-base currencies.
 */
public abstract class BaseCloseCurrenciesFragment<T extends OrderSubmitActivity> extends BaseFragment<CloseCurrenciesSubscription> {
    public CloseCurrenciesAdapter adapter;
    public TextView emptyText;
    public Button button;
    public RecyclerView recyclerView;
    /**
     * Three states: null until the first loading callback or a restored value (empty text left
     * blank), false while loading, and true once loading has ended. It is kept across re-creation
     * through saveState.
     */
    public Boolean dataArrived = null;
    /**
     * Each callback reaches the views through runOnUiThread on the host activity and does nothing
     * when getActivity() returns null.
     */
    public final CloseCurrenciesSubscription.CloseCurrenciesListener listener = new CloseCurrenciesSubscription.CloseCurrenciesListener() {
        @Override
        public void setLoading(final boolean loading) {
            Activity a = getConverterActivity();
            if (a != null) {
                a.runOnUiThread(() -> onLoadingChanged(loading));
            }
        }

        @Override
        public void onDataReady() {
            Activity a = getConverterActivity();
            if (a != null) {
                a.runOnUiThread(this::applySubscriptionData);
            }
        }

        // Reloads the whole list first and then the remembered selection, so the selection applies
        // to the new items; an empty or null selection leaves the button disabled.
        public final void applySubscriptionData() {
            CloseCurrenciesSubscription sub = getSubscription();
            adapter.setCurrencies(sub.getCurrencies());
            adapter.setSelectedItems(sub.getFilteredCurrencies());
            List<Currency2> curs = adapter.getSelectedCurrencies();
            if (button != null) {
                button.setEnabled(curs != null && !curs.isEmpty());
            }
        }

        @Override
        public void onAccountChanged(final Account account) {
            BaseCloseCurrenciesFragment.this.onAccountUpdate(account);
        }

        // A loading value of false sets dataArrived to true, which switches the empty text from
        // LOADING to NO_NON_BASE_CURRENCIES.
        public final void onLoadingChanged(boolean loading) {
            BaseCloseCurrenciesFragment.this.dataArrived = !loading;
            updateViews();
        }
    };

    public abstract void initViews(View v, Bundle savedInstanceState);

    /**
     * Registered as the button's click listener in createContentView.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void onButtonClick(View view) {
        openBottomSheet();
    }

    public abstract void openBottomSheet();

    /**
     * Returns early once the fragment is detached. Storing the selection in the subscription is
     * what openBottomSheet and a re-created view read back later.
     */
    public final void onSelectionChanged(SelectableAdapter obj, int[] newSelected, int[] newDeselected) {
        OrderSubmitActivity orderSubmitActivity = getConverterActivity();
        if (!isAdded() || orderSubmitActivity == null) {
            return;
        }

        List<Currency2> curs = adapter.getSelectedCurrencies();
        if (button != null) {
            button.setEnabled(curs != null && !curs.isEmpty());
        }
        getSubscription().updateFilteredCurrencies(curs);
        adapter.refreshHeader();
    }

    @SuppressWarnings("unchecked")
    public void updateViews() {
        // Both views stay null until createContentView has run.
        if (emptyText == null || recyclerView == null) {
            return;
        }
        List<Currency2> curs = obtainSubscription().getCurrencies();
        // Only a currency with a balance that is not the base currency counts, so an account
        // holding only its base currency gets the empty text.
        if (hasVisibleItems(curs)) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // null gives blank text, false gives LOADING and true gives NO_NON_BASE_CURRENCIES.
            emptyText.setText(dataArrived == null ? "" : StringResources.getString(dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
        }
    }

    public abstract void onAccountUpdate(Account account);

    public abstract int getLayoutId5();

    public void setButton(Button button) {
        this.button = button;
    }

    @Override
    public CloseCurrenciesSubscription createPresenter(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return new CloseCurrenciesSubscription(subscriptionKey);
    }

    public CloseCurrenciesSubscription.CloseCurrenciesListener getListener() {
        return listener;
    }

    @Override
    public final void onCreateGuarded2(Bundle savedInstanceState) {
        // A bottom sheet attached through the child fragment manager, including one restored after
        // re-creation, gets this fragment's subscription. findSubscription is the fallback when
        // getSubscription() returns null.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof BaseCloseCurrencyBottomSheetFragment) {
                BaseSubscription subscription = getSubscription();
                if (subscription == null) {
                    subscription = findSubscription();
                }
                if (subscription != null) {
                    ((BaseCloseCurrencyBottomSheetFragment) fragment).attachSubscription(subscription);
                }
            }
        });
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId5(), container, false);
        // Reads back the flag under the same key saveState writes. A missing key keeps the field's
        // current value.
        if (savedInstanceState != null && savedInstanceState.containsKey("atws.close.currencies.data.arrived")) {
            dataArrived = savedInstanceState.getBoolean("atws.close.currencies.data.arrived");
        }
        // Called before the getSubscription() calls below, which dereference the result without a
        // null check.
        obtainSubscription();

        recyclerView = view.findViewById(R.id.recycler);
        emptyText = view.findViewById(R.id.empty_text);
        adapter = new CloseCurrenciesAdapter(getConverterActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration2(getContext()));
        // With no item animator, selection and data changes redraw the rows directly.
        recyclerView.setItemAnimator(null);
        adapter.setCurrencies(getSubscription().getCurrencies());

        // Runs before the button is wired below, so a subclass must call setButton inside
        // initViews for the button to get its click listener and enabled state.
        initViews(view, savedInstanceState);

        if (button != null) {
            button.setOnClickListener(this::onButtonClick);
        }
        updateViews();
        // The selection listener is attached before the saved selection is restored from the
        // subscription's filtered list.
        adapter.setSelectionListener(this::onSelectionChanged);
        adapter.setSelectedItems(getSubscription().getFilteredCurrencies());
        List<Currency2> curs = adapter.getSelectedCurrencies();
        if (button != null) {
            button.setEnabled(curs != null && !curs.isEmpty());
        }

        return view;
    }

    @Override
    public void saveState(Bundle outState) {
        // Writing nothing when the flag is null keeps the unknown state distinct after restore.
        if (dataArrived != null) {
            outState.putBoolean("atws.close.currencies.data.arrived", dataArrived);
        }
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        PrivacyModeSnackbar snackbar = new PrivacyModeSnackbar();
        View anchorView = view.findViewById(R.id.recycler);
        snackbar.showInFragment(this, anchorView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if the view was never created.
        if (adapter != null) {
            adapter.unsubscribe();
        }
    }

    /**
     * Returns false for an empty list. A null list is not allowed because the loop would throw.
     */
    public boolean hasVisibleItems(List<Currency2> currencies) {
        for (Currency2 acs : currencies) {
            if (acs.hasBalance() && !acs.isBase()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when detached. It throws ClassCastException if the host is not an
     * OrderSubmitActivity.
     */
    public OrderSubmitActivity getConverterActivity() {
        return (OrderSubmitActivity) getActivity();
    }
}
