/*
 * Shows the trades list with a day filter bar, a text filter and a sort pill. All of them are
 * driven by a TradesSubscription, which holds the data model, the display filter, the selected day
 * index and the filter-mode flag. onViewReady finds the views and builds the list and day
 * adapters; onResumeGuarded attaches the data model, picks the fields, rebuilds the rows and may
 * reload. A day tap becomes a one-bit display filter in onDaySelected, while the text filter is a
 * row predicate set on the list adapter, and onFilterModeChanged switches between the two. Data
 * events reach onTradesUpdate and onDataChanged, which refresh the footer, the rows and the empty
 * state.
 */
package atws.activity.trades;

import app.impact.icons.FlagSet;

import app.logging.StringUtils;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScrollPosition;

import com.google.android.material.textfield.TextInputLayout;

import app.market.OrderContract;

import app.base3.UpperCaseKey;

import app.trades.TradesSortViewState;

import control.Control;

import trades.TradeSortViewModel;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.json.JSONException;

import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;

import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

public class TradesFragment extends BaseTradesFragment<TradesSubscription> {

    /**
     * Field ids requested on every resume; the adapter's own ids, and field 34 when the auth store
     * allows it, are added on top of these.
     */
    public static final FlagSet DEFAULT_COLUMNS = new FlagSet(
            0, 23, 24, 19,
            28, 2, 17,
            15, 1, 16,
            18, 37, 39,
            40, 64
    );

    public ImageView filterIcon;
    public ProgressBar progressBar;
    public ListView tradesList;
    public EditText filterEditText;
    public TextInputLayout filterLayout;
    public ViewGroup listContainer;
    public ViewGroup placeholder;
    public View filterSortPanel;
    public ViewGroup sortPill;
    public TextView sortText;
    public ScrollPosition listState;
    public TradesListAdapter adapter;
    public RecyclerView dayRecyclerView;
    public View dayRecyclerViewHolder;
    public View regulatoryFeesRow;
    public DayFilterAdapter dayAdapter;
    public TradeSortViewModel viewModel;

    /**
     * Kept in a field so the same instance is passed to observeFilterChanged and later to
     * removeFilterObserver.
     */
    public final Observer<Boolean> filterModeObserver = b -> onFilterModeChanged(b);

    private final TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Builds a new predicate from the whole current text on each edit, so the list always
            // reflects the full field content.
            applyFilter(createTextPredicate());
        }
    };

    private void findViews(View parentView) {
        listContainer = parentView.findViewById(R.id.listContainer);
        placeholder = parentView.findViewById(R.id.placeholder);
        progressBar = parentView.findViewById(R.id.progressBar);
        dayRecyclerView = parentView.findViewById(R.id.dayRecyclerView);
        dayRecyclerViewHolder = parentView.findViewById(R.id.dayRecyclerViewHolder);
        tradesList = parentView.findViewById(R.id.trades_list);
        filterSortPanel = parentView.findViewById(R.id.filterSortPanel);
        filterLayout = parentView.findViewById(R.id.tilFilter);
        filterEditText = parentView.findViewById(R.id.etFilter);
        filterIcon = parentView.findViewById(R.id.ivFilter);
        sortPill = parentView.findViewById(R.id.sortPill);
        sortText = parentView.findViewById(R.id.tvSortText);
    }

    /**
     * Expects the filter already in lower case (createTextPredicate does this). An empty filter
     * and DataRow rows always pass, so those rows are never hidden by the text filter.
     */
    public static boolean matchesFilter(String filter, TradesTableRow row) {
        if (filter.isEmpty()) {
            return true;
        } else if (row instanceof TradesTableRow.DataRow) {
            return true;
        }

        // Rows without a trade are hidden whenever the filter is non-empty.
        if (row.getTrade() == null) {
            return false;
        }

        final String payload = row.getPayload();
        // Rows with no payload to search are kept visible.
        if (payload == null || payload.isEmpty()) {
            return true;
        }

        // Both strings are split on single spaces, so repeated spaces give empty words; the
        // emptiness check below skips them.
        final String[] payloadStrings = payload.toLowerCase().split(" ");
        final String[] filterStrings = filter.split(" ");

        boolean matchesFilter = false;

        // A row matches if any payload word starts with any filter word; for example, filter "ab"
        // matches payload "XYZ ABC" because "abc" starts with "ab". The break only leaves the
        // inner loop, and once set the result stays true.
        for (final String filterString : payloadStrings) {
            for (final String payloadString : filterStrings) {
                if (!payloadString.isEmpty() && !filterString.isEmpty()) {
                    if (filterString.startsWith(payloadString)) {
                        matchesFilter = true;
                        break;
                    }
                }
            }
        }

        return matchesFilter;
    }

    public void updateEmptyState() {
        // Only acts when the day filter bar is supported and the list adapter exists.
        if (!supportsDayFilterBar()) {
            return;
        }


        BaseTableAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // Counts only trade rows, meaning rows that are not DataRow, among the rows the adapter
        // currently shows.
        List visibleTrades = (List) adapter.getVisibleRows()
                .stream()
                .filter(r -> isTradeRow((TradesTableRow) r))
                .collect(Collectors.toList());

        TradesSubscription subscription = getSubscription();
        boolean hasNoTrades = subscription.getTradesDataModel().getTrades().isEmpty();
        boolean isLoading = subscription.getTradesDataModel().isLoading();
        // True only when the model reports loading, text filter mode is on and no trade row is
        // left after filtering.
        boolean filteredTradesEmpty = subscription.getTradesDataModel().isLoading()
                && subscription.isFilterChanged() && visibleTrades.isEmpty();
        // The placeholder and the list container are shown in opposite cases; the container also
        // needs the model to report loading.
        boolean isPlaceholderVisible = (hasNoTrades && isLoading) || filteredTradesEmpty;

        BaseUIUtil.setVisibleOrGone(placeholder, isPlaceholderVisible);
        // Outside transaction history the sort pill is always shown; inside it, the pill is shown
        // only when trades exist and the model reports loading.
        BaseUIUtil.setVisibleOrGone(sortPill, (!hasNoTrades && isLoading) || !isInTransactionHistory());
        BaseUIUtil.setVisibleOrGone(listContainer, !isPlaceholderVisible && subscription.getTradesDataModel().isLoading());
    }

    public static boolean isTradeRow(TradesTableRow tr) {
        return !(tr instanceof TradesTableRow.DataRow);
    }

    public final void updateFilterIcons() {
        // Outside transaction history exactly one of the filter icon and the text field is
        // visible, chosen by the filter-mode flag; inside it both are hidden.
        boolean inTransactionHistory = isInTransactionHistory();
        TradesSubscription subscription = getSubscription();
        boolean filterEnabled = subscription.isFilterChanged();
        BaseUIUtil.setVisibleOrGone(filterIcon, !inTransactionHistory && !filterEnabled);
        BaseUIUtil.setVisibleOrGone(filterLayout, !inTransactionHistory && filterEnabled);
    }

    @Override
    public void reloadData() {
        // Asks the parent to refresh only for the non-legacy trades view opened without
        // trade-history arguments.
        if (!useLegacyTrades() && !hasTradeHistoryArgs()) {
            notifyParentRefresh();
        }
    }

    public void refreshFooter() {
        updateRegulatoryFooter();
    }

    @Override
    public void updateCounters() {
        // Re-applies the one-bit mask of the stored day index, with notification on.
        applyDisplayFilter(currentDayFilter(), true);
    }

    @Override
    public void onCreateGuarded2(final Bundle bundle) {
        // The subscription exists before any view is built; viewModel is created only with an
        // activity attached, and onViewReady and onResumeGuarded then call it directly.
        getOrCreateSubscription();
        if (getActivity() != null) {
            viewModel = new ViewModelProvider(this).get(TradeSortViewModel.class);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // After a refresh the keyboard is hidden and the filter field gives up focus.
        BaseUIUtil.hideKeyboard(getActivity());
        filterEditText.clearFocus();
    }

    public void updateRegulatoryFooter() {
        TradesSubscription subscription = getSubscription();
        // Removes an existing footer first so it is never added twice, and inflates the footer
        // only once sell trades exist.
        if (regulatoryFeesRow != null) {
            tradesList.removeFooterView(regulatoryFeesRow);
        } else if (subscription.getTradesDataModel().hasSellTrades()) {
            regulatoryFeesRow = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
        }
        if (subscription.getTradesDataModel().hasSellTrades()) {
            // Added as a non-selectable footer; when there are no sell trades the reference is
            // dropped, so the footer is inflated again the next time it is needed.
            tradesList.addFooterView(regulatoryFeesRow, null, false);
        } else if (regulatoryFeesRow != null) {
            regulatoryFeesRow = null;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        TradesSubscription subscription = getSubscription();
        final Bundle args = getArguments();
        // Missing arguments give an empty exchange and Long.MAX_VALUE as the order id.
        final String exchange = args != null ? args.getString("atws.activity.conidExchange") : "";
        final long orderId = args != null ? args.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        // setDisplayFilter is reached only when an exchange or order id is present, and
        // orderFiltered is true only if that call returns true.
        final boolean orderFiltered = (StringUtils.isNotEmpty(exchange) || !CommonUtils2.isUnset(orderId))
                && subscription.setDisplayFilter(OrderContract.ofCurrency(exchange).withExpiry(orderId), false);

        final TradesDataModel dataModel = subscription.getTradesDataModel();
        adapter.setDataModel(dataModel);
        // Starts a new set from the defaults; whether setTradesData reports a change decides the
        // reload below.
        FlagSet fields = new FlagSet(DEFAULT_COLUMNS);
        fields.addAll(adapter.collectValidIds());
        if (Control.getInstance().getAuthStore().allowsExtraTradeField()) {
            fields.addFlag(34);
        }
        final boolean changed = subscription.setTradesData(fields);

        adapter.rebuildItems();
        adapter.notifyDataSetChanged();
        adapter.onDataChanged();

        // Restoring the saved scroll position is queued on the list, so it runs after this method
        // has rebuilt and notified the rows.
        tradesList.post(() -> applyArguments());

        // Reloads only when the field set changed or an exchange/order filter was applied.
        if (changed || orderFiltered) {
            subscription.reload(false);
        }

        setupContent();

        // Filter listeners are attached only when the day bar is supported and the screen is not
        // transaction history.
        if (supportsDayFilterBar() && !isInTransactionHistory()) {
            setupFilterListeners();
        }

        updateFilterIcons();

        viewModel.resetToSavedMethod();
    }

    @Override
    public void setupContent() {
        // Does nothing before onViewReady has created the adapter.
        if (adapter == null) {
            return;
        }

        TradesSubscription subscription = getSubscription();
        OrderContract filter = subscription.getDisplayFilter();
        // With no display filter, Today is selected; with a blank filter, the entry at the stored
        // filter index is selected. In both cases the bar is shown, but only when a day adapter
        // exists.
        if (filter == null) {
            if (dayAdapter != null) {
                dayAdapter.setSelectedItem(dayAdapter.getItem(0));
                dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else if (OrderContract.isBlank(filter)) {
            if (dayAdapter != null) {
                dayAdapter.setSelectedItem(
                        dayAdapter.getItem(subscription.getFilterIndex())
                );
                dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other filter, such as one set from an exchange or order id argument, hides the
            // day bar.
            dayRecyclerViewHolder.setVisibility(View.GONE);
        }
    }

    public final void applyArguments() {
        // Reads the viewport that saveState and reloadArguments write into the fragment arguments.
        listState.restoreViewport(getArguments());
    }

    public final void applyFilter(Predicate filter) {
        // A null predicate removes text filtering; updateEmptyState then runs against the
        // refreshed rows.
        adapter.setRowFilter(filter);
        adapter.refreshAndNotify();
        updateEmptyState();
    }

    public void clearFilter() {
        // Clearing the text fires the watcher with an empty predicate. The explicit null call then
        // removes the predicate, and the filter-mode flag is reset last.
        filterEditText.setText("");
        applyFilter(null);
        getSubscription().setFilterChanged(false);
    }

    @Override
    public void onPauseTrades() {
        clearFilter();
        updateFilterIcons();

        // After clearing, the listeners are bound again under the same conditions as on resume;
        // setupFilterListeners removes the watcher before adding it, so it is not doubled.
        if (supportsDayFilterBar() && !isInTransactionHistory()) {
            setupFilterListeners();
        }
    }

    @Override
    public void saveState(final Bundle outState) {
        // The viewport goes both into outState and into the arguments, so applyArguments can
        // restore it on a later resume.
        listState.saveViewportToBundle(outState);
        listState.saveViewportToBundle(getArguments());

        super.saveState(outState);
    }

    @Override
    public void onViewReady(final View v, final Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        findViews(v);

        // Hidden at first; updateFilterIcons and updateEmptyState decide later whether they show.
        BaseUIUtil.setVisibleOrGone(sortPill, false);
        BaseUIUtil.setVisibleOrGone(filterIcon, false);

        adapter = createAdapter();

        BaseUIUtil.setVisibleOrGone(filterLayout, false);

        // The day bar is built only when the auth store allows it and the subclass enables it;
        // otherwise dayAdapter stays null and the bar's holder is hidden.
        if (Control.getInstance().getAuthStore().allowsDayFilter() && isDayFilterEnabled()) {
            dayAdapter = new DayFilterAdapter(getActivity());

            dayRecyclerView.setAdapter(dayAdapter);

            dayAdapter.setSelectionListener((adapter, oldPositions, oldIds) ->
                    onDaySelected(adapter, oldPositions, oldIds));
        } else {
            dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        listState = new ScrollPosition(tradesList);
        listState.restoreViewport(savedInstanceState);

        tradesList.setOnItemClickListener(
                (parent, view, position, id) -> onItemClick(parent, view, position, id)
        );

        refreshFooter();
        sortPill.setOnClickListener(this::showSortDialog);

        // Without sorting support the progress bar and placeholder are hidden, and onTradesUpdate
        // never toggles them.
        if (!supportsSorting()) {
            BaseUIUtil.setVisibleOrGone(progressBar, false);
            BaseUIUtil.setVisibleOrGone(placeholder, false);
        }

        if (!supportsDayFilterBar()) {
            BaseUIUtil.setVisibleOrGone(filterSortPanel, false);
        }

        // Sort state updates are tied to the view lifecycle and go to onSortChanged.
        viewModel.observe(getViewLifecycleOwner(), state -> onSortChanged(state));

        // Listens for the scroll-up broadcast for as long as the view lifecycle lasts.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("atws.SCROLL_UP_ACTION"),
                (utils.TwsLocalBroadcastReceiver.IntentCallback) (context, intent) -> scrollToTop(context, intent)
        ));
    }

    private Unit scrollToTop(Context context, Intent intent) {
        tradesList.smoothScrollToPosition(-10);
        return Unit.INSTANCE;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        TradesTableRow row = (TradesTableRow) adapter.getItem(position);
        // Only rows whose isDataRow is true open the trade details; a null row is ignored.
        if (row != null && row.isDataRow()) {
            openTradeDetails(row);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "TradesFragment";
    }

    public TradesListAdapter createAdapter() {
        return new TradesListAdapter(this);
    }

    @Override
    public TradesSubscription createSubscription(final BaseSubscription.SubscriptionKey subscriptionKey, final Object... args) {
        TradesSubscription ret = new TradesSubscription(subscriptionKey);
        return ret;
    }

    public void onTradesUpdate(final TradesDataModel.TradesUpdateEvents updateEvent) {
        // Progress bar, list container and empty state change only for LOADING and UPDATE events
        // with sorting support; the footer and rows are refreshed for every event.
        if (supportsSorting() && (updateEvent == TradesDataModel.TradesUpdateEvents.LOADING
                || updateEvent == TradesDataModel.TradesUpdateEvents.UPDATE)) {
            TradesSubscription subscription = getSubscription();
            TradesDataModel dataModel = subscription.getTradesDataModel();
            // The progress bar is visible while isLoading is false, and the list container while
            // it is true.
            BaseUIUtil.setVisibleOrGone(progressBar, !dataModel.isLoading());
            BaseUIUtil.setVisibleOrGone(listContainer, dataModel.isLoading());
            updateEmptyState();
        }

        refreshFooter();
        adapter.rebuildItems();
        adapter.notifyDataSetChanged();
    }

    public void onDataChanged(List modelData) {
        updateEmptyState();
    }

    public boolean isDayFilterEnabled() {
        return true;
    }

    @Override
    public OrderContract getDisplayFilter() {
        return getSubscription().getDisplayFilter();
    }

    @Override
    public boolean applyDisplayFilter(UpperCaseKey filter, boolean notify) {
        return getSubscription().setDisplayFilter(filter, notify);
    }

    public OrderContract currentDayFilter() {
        // The stored index is turned into a one-bit mask, for example index 2 gives 4, the same
        // mask days[2] carries.
        return OrderContract.ofType(1 << getSubscription().getFilterIndex());
    }

    public final Predicate createTextPredicate() {
        // Lower-cased once, when the predicate is built; matchesFilter lower-cases only the
        // payload.
        final String filter = filterEditText.getText().toString().toLowerCase();
        return row -> matchesFilter(filter, (TradesTableRow) row);
    }

    public final boolean isInTransactionHistory() {
        final Fragment parentFragment = getParentFragment();

        final Bundle myArgs = getArguments();
        // Checks the transaction-history marker in this fragment's arguments, then the same marker
        // in the parent's arguments, then the trades-history marker in its own; any match returns
        // true.
        if (TransactionHistoryUtils.isTransactionHistory(myArgs)) {
            return true;
        }

        final Bundle pArgs = parentFragment == null ? null : parentFragment.getArguments();
        if (parentFragment != null && TransactionHistoryUtils.isTransactionHistory(pArgs)) {
            return true;
        }

        if (TransactionHistoryUtils.isTradesHistory(myArgs)) {
            return true;
        }

        return false;
    }

    public final void onFilterModeChanged(Boolean filterEnabled) {
        updateFilterIcons();
        // Day filter mode is on only when text filtering is off and the screen is outside
        // transaction history.
        setFilterMode(!filterEnabled && !isInTransactionHistory());

        if (filterEnabled) {
            // Turning the text filter on applies the current text at once, then focuses the field
            // and shows the keyboard.
            applyFilter(createTextPredicate());
            filterEditText.requestFocus();
            BaseUIUtil.showSoftKeyboard(filterEditText);
        } else {
            applyFilter(null);
            BaseUIUtil.hideKeyboard(getActivity());
            filterEditText.clearFocus();
        }
    }

    public final void onDaySelected(SelectableAdapter adapter, int[] oldPositions, int[] oldIds) {
        // Reads the adapter's selected item at the time of the callback; a null selection stores
        // index -1 through maskToIndex.
        DayFilterAdapter.DayItem oldItem = (DayFilterAdapter.DayItem) ((DayFilterAdapter) adapter).getSelectedItem();
        TradesSubscription subscription = getSubscription();
        subscription.setFilterIndex(dayAdapter.maskToIndex(oldItem));

        // The display filter follows the chosen day only while text filter mode is off; in text
        // mode setFilterMode has already widened the filter.
        if (oldItem != null && !subscription.isFilterChanged()) {
            subscription.setDisplayFilter(
                    OrderContract.ofType(oldItem.mask),
                    true);
        }
    }

    private void showSortDialog(View view) {
        final FragmentActivity act = getActivity();
        if (act != null) {
            BaseUIUtil.hideKeyboard(act);
            filterEditText.clearFocus();
            FragmentManager fragmentManager = getChildFragmentManager();
            // The tag lookup stops repeated taps from stacking a second sort sheet.
            if (fragmentManager.findFragmentByTag("TradesSortBottomSheetDialogFragment") == null) {
                TradesSortBottomSheetDialogFragment.Companion.newInstance().show(fragmentManager, "TradesSortBottomSheetDialogFragment");
            }
        }
    }

    public final void onSortChanged(TradesSortViewState tradeSortViewState) {
        // With the day bar, the pill shows the method name; the list scrolls to the top only when
        // the view model has a state and setSortMethod returns true. Without the bar, the default
        // method is always used.
        if (supportsDayFilterBar()) {
            sortText.setText(tradeSortViewState.getSelectedSortMethod().getSortName());
            if (viewModel.getState() != null) {
                if (adapter.setSortMethod(tradeSortViewState.getSelectedSortMethod())) {
                    if (tradesList != null) {
                        tradesList.smoothScrollToPosition(0);
                    }
                }
            }
        } else {
            adapter.setSortMethod(TradeSortMethod.Companion.getDefault());
        }
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Action id 3 hides the keyboard and consumes the event; any other id returns false, so
        // default handling goes on.
        if (actionId == 3) {
            BaseUIUtil.hideKeyboard(getActivity());
            filterEditText.clearFocus();
            return true;
        }
        return false;
    }

    public final void onStartIconClick(View view) {
        BaseUIUtil.hideKeyboard(getActivity());
        filterEditText.clearFocus();
    }

    public final void onEndIconClick(View view) {
        clearFilter();
    }

    public static void onFilterIconClick(TradesSubscription subscription, View view) {
        // Only sets the flag; filterModeObserver then drives onFilterModeChanged.
        subscription.setFilterChanged(true);
    }

    public void reloadArguments() {
        // listState is null until onViewReady has run.
        if (listState != null) {
            listState.saveViewportToBundle(getArguments());
        }
    }

    public final void setFilterMode(boolean enableFilterMode) {
        // The day bar is visible only in day mode; text mode widens the display filter to 127,
        // which has all seven day-mask bits set (1 through 64).
        BaseUIUtil.setVisibleOrGone(dayRecyclerView, enableFilterMode);
        OrderContract contract = enableFilterMode ? currentDayFilter() :
                OrderContract.ofType(127);
        getSubscription().setDisplayFilter(contract, true);
    }

    public boolean supportsDayFilterBar() {
        return true;
    }

    public boolean supportsSorting() {
        return true;
    }

    public final void setupFilterListeners() {
        TradesSubscription subscription = getSubscription();
        subscription.observeFilterChanged(getViewLifecycleOwner(), filterModeObserver);
        filterIcon.setOnClickListener(v -> onFilterIconClick(subscription, v));
        filterLayout.setEndIconOnClickListener(this::onEndIconClick);
        filterLayout.setStartIconOnClickListener(this::onStartIconClick);
        filterEditText.setOnEditorActionListener(this::onEditorAction);
        // Removing before adding keeps one watcher however often this runs.
        filterEditText.removeTextChangedListener(filterTextWatcher);
        filterEditText.addTextChangedListener(filterTextWatcher);
    }

    @Override
    public void onResumeTrades() {
        // The observer is detached before clearFilter, so the flag reset there does not reach
        // onFilterModeChanged through it.
        getSubscription().removeFilterObserver(filterModeObserver);
        clearFilter();
    }
}
