/*
 * Base of a watchlist screen that shows quote rows in a table fed by a quotes subscription, whose
 * page tracker owns the pages and their rows. Creation picks an intent launcher, restores the
 * market data availability messages and makes the subscription. Each resume rebuilds the pages,
 * runs any deferred activity result, applies the layout and subscribes the rows. Activity results
 * never run at once: details results wait for onStop and all others for the next resume. The
 * scroll listener marks a window of rows around the viewport as visible, and contracts returned by
 * search are added through addContracts.
 */
package atws.activity.quotes;

import app.attrs.Client;
import app.attrs.SubscriptionMgr;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.quote.QuotePersistentItem;
import quotes.QuotesAdapter;
import app.quotes.QuotesPageView;
import app.quotes.QuotesSubscription;
import app.quotes.TableStyle;
import app.quotes2.AbstractQuoteList;
import app.quotes2.FakeRow;
import app.quotes2.QuotePage;
import app.quotes2.QuotePageHost;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesPresenter;
import app.quotes2.QuotesTableRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.FragmentMode;
import atws.activity.base.RequestCodeHost;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.contract.info.NamedValue;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.MktDataAvailability;
import atws.shared.activity.base.MktDataAvailabilityListener;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.ui.ActivityHolder;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.SelectContractIntents;

import control.Control;
import control.ExchangeUtils;
import control.MarketDataEntry;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import l10n.L10N;

import layout.PageLayout;

import session.ActiveSession;

import sorting.SortOrder;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.ErrorInfo;
import utils.FeaturesHelper;
import utils.SimulationFlag;

/**
 * WatchList screen with quotes.
 */
public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements ActivityHolder, MktDataAvailabilityListener, ExpandedRowSubscription.ExpandedRowActivity, QuotesPageView, QuotesPresenter {

    /**
     * When true, updateVisibleRows builds its subscription frame from the first visible row with
     * one extra row on each side; being static, the setting is shared by every instance.
     */
    public static boolean firstRowsOnly;

    /**
     * Cached by getViewportRowCount; 0 means not yet computed.
     */
    public int viewportRowCount;
    /**
     * Root view handed to onViewReady; used to post work and to wait for layout passes, so it must
     * be set before resume, scrolling or layout waits touch it.
     */
    public View rootView2;
    /**
     * Collects the missing market data messages shown in dialog 6; saved into the state bundle and
     * read back in onCreateGuarded2 under the same key.
     */
    public MktDataAvailability mktDataMessage;
    /**
     * Dialog 6 as built by createDialog; null means the next message must show the dialog rather
     * than update its text.
     */
    public AlertDialog dialog;
    public TableStyle dataSource;
    /**
     * Details result deferred by deferActivityResult; run in onStopGuarded and cleared by
     * handleDetailsResult.
     */
    public Runnable pendingDetailsAction;
    /**
     * Any other deferred activity result; run in onResumeGuarded and cleared by
     * handleEditPageResult.
     */
    public Runnable pendingResultAction;
    /**
     * True after re-creation from saved state; passed to rebuildPages on each resume.
     */
    public boolean pendingReload;
    /**
     * Chosen in onCreateGuarded2 by fragment mode; getLauncher returns it.
     */
    public IntentLauncher intentLauncher;
    /**
     * Bound once to onRowClicked so that the table adapters share a single listener instance.
     */
    public final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener;

    public BaseQuotesFragment() {
        rowClickListener = this::onRowClicked;
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("BaseQuotesFragment()");
        }
    }

    public abstract int getCurrentPageIndex();

    /**
     * Returns an array the same length as rows. A fake row leaves its slot null, so index i still
     * names rows[i]; for example, [A, B, fake] gives ["A", "B", null].
     */
    public static String[] getRowNames(List<QuotesTableRow> rows) {
        String[] res = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isFake()) {
                res[i] = rows.get(i).getQuoteItem().getConIdExText();
            }
        }
        return res;
    }

    /**
     * Null slots are skipped and the first match wins, so a duplicated name always resolves to its
     * earliest index; the result is -1 when no slot matches.
     */
    public static int indexOfName(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the quote of the first row whose conidEx text equals conidEx, or null when no row
     * matches.
     */
    public static QuotePersistentItem findQuoteByConidEx(List<QuotesTableRow> rows, String conidEx) {
        for (int i = 0; i < rows.size(); i++) {
            QuotePersistentItem quoteItem = rows.get(i).getQuoteItem();
            String rowConidEx = null;
            if (quoteItem != null) {
                rowConidEx = quoteItem.getConIdExText();
            }
            if (StringUtils.equals(rowConidEx, conidEx)) {
                return quoteItem;
            }
        }
        return null;
    }

    public abstract PageSwiper.PageHolder getTableHolder();

    /**
     * The adapter of the shown page serves as the page host.
     */
    @Override
    public QuotePageHost getPageModel() {
        return getAdapter();
    }

    /** The presenter's data model is the screen's quotes subscription. */
    @Override
    public T getDataModel() {
        return getQuotesSubscription();
    }

    /** The page tracker of the subscription, null until there is one. */
    @Override
    public QuotesPageTracker getHostFragment() {
        T model = getDataModel();
        return model == null ? null : model.getHostFragment();
    }

    @Override
    public Activity getActivity3() {
        return getHostActivity();
    }

    public abstract PageSwiper.PageHolder createPageHolder(QuotesAdapter adapter, QuotePage page);

    /** The pager's page lists are the adapters that buildRequest makes. */
    @Override
    public PageSwiper.PageHolder createStateHandler(AbstractQuoteList quoteList, QuotePage quotePage) {
        return createPageHolder((QuotesAdapter) quoteList, quotePage);
    }

    public abstract void applyColumnFilter(ExpanderChartCell columnToFilter);

    /** The expanded row subscription hands over each new chart cell of the expanded row. */
    @Override
    public void submitChart(SortOrder row) {
        applyColumnFilter((ExpanderChartCell) row);
    }

    public abstract QuotesAdapter getAdapter();

    public abstract String getQuotesPageName();

    /**
     * Null while no table holder exists.
     */
    public final OneWayScrollPaceableRecyclerView getRecyclerView() {
        PageSwiper.PageHolder tableHolder = getTableHolder();
        return tableHolder != null ? tableHolder.getRecyclerView() : null;
    }

    public void setReloadPending(boolean reloadPending) {
        pendingReload = reloadPending;
    }

    public boolean isReloadPending() {
        return pendingReload;
    }

    public boolean shouldSubscribeOnResume() {
        return true;
    }

    @Override
    public void onCreateGuarded2(Bundle bundle) {
        // A non-null bundle means the fragment is re-created from saved state;
        // restoreSubscriptionState later passes this flag to rebuildPages.
        pendingReload = bundle != null;
        // Single-fragment mode uses the launcher that also opens contract details; otherwise the
        // fragment launcher is used.
        intentLauncher = FragmentMode.isSingleFragmentMode() ? new ActivityIntentLauncher() : new FragmentIntentLauncher();
        mktDataMessage = bundle != null ? (MktDataAvailability) bundle.getParcelable("atws.form.quotes.mktDataAvailability") : new MktDataAvailability();
        // Ensures the subscription exists before onResumeGuarded and the other callbacks read it
        // through getQuotesSubscription.
        getOrCreateSubscription();
    }

    /**
     * When true, addContracts adds rows to the page without refreshing the adapter or scrolling to
     * the first added quote.
     */
    public boolean isSilentAdd() {
        return false;
    }

    public final void refreshTableLayout() {
        PageSwiper.PageHolder tableHolder = getTableHolder();
        if (tableHolder != null) {
            tableHolder.relayout();
        }
    }

    /**
     * Clears the pending action before handling it, so a details result is processed once; the
     * handling goes to the onSearchResult hook.
     */
    public final void handleDetailsResult(int request, int result, Intent data) {
        pendingDetailsAction = null;
        onSearchResult(request, result, data);
    }

    /**
     * Keeps only the rows whose conidEx is in contracts, reorders them to match contracts, and
     * stores the page. For example, rows [A, B, C, fake] with contracts ["C", "A"] remove B and
     * end as [C, A, fake]; the call returns true. An empty contracts array removes every row and
     * leaves no fake row, and the call returns false.
     */
    public final boolean updateSelectedRows(List rows, String[] contracts) {
        List rowBuffer = new ArrayList<>();
        String[] names = getRowNames(rows);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name != null && indexOfName(contracts, name) == -1) {
                rowBuffer.add((QuotesTableRow) rows.get(i));
            }
        }
        ((QuotesSubscription) getSubscription()).removeRows(rowBuffer);
        // Names are read again after removeRows, so the indexes used below refer to rows as they
        // stand now.
        String[] remainingNames = getRowNames(rows);
        QuotePage currentPage = ((QuotesSubscription) getSubscription()).getPageTracker().getCurrentPage();
        // The page's own rows are cleared and re-added one by one, so the stored page follows the
        // order of contracts and not the old row order.
        currentPage.clearRows();
        // rebuild the row list in the order of the selected contracts
        rowBuffer.clear();
        for (String contract : contracts) {
            if (contract != null) {
                int index = indexOfName(remainingNames, contract);
                if (index != -1) {
                    QuotesTableRow row = (QuotesTableRow) rows.get(index);
                    QuotesPageTracker.addQuote(currentPage, row.getQuoteItem());
                    rowBuffer.add(row);
                }
            }
        }
        rows.clear();
        rows.addAll(rowBuffer);
        boolean empty = rows.isEmpty();
        boolean updated = !empty;
        // The trailing fake row is the placeholder that onRowClicked routes to
        // onPlaceholderRowClicked; an empty list gets none.
        if (!empty) {
            rows.add(new FakeRow());
        }
        // The reordered page is persisted before the adapter rebuilds its rows from it.
        getPageTracker().store();
        getAdapter().rebuildRows();
        return updated;
    }

    @Override
    public void onPauseGuarded() {
        // Persists the pages before pausing; a missing tracker is skipped.
        QuotesPageTracker pageTracker = getPageTracker();
        if (pageTracker != null) {
            pageTracker.store();
        }
        super.onPauseGuarded();
    }

    public void onSearchResult(int request, int result, Intent data) {
    }

    public void handleActivityResult(int request, int result, Intent data) {
        // Only successful contract search or search result screens that return data lead to
        // contracts being added; every other result is ignored here.
        if (result == Activity.RESULT_OK && (request == ActivityRequestCodes.SELECT_CONTRACT || request == ActivityRequestCodes.SEARCH_RESULTS) && data != null) {
            handleContractDetailsExtras(data);
        }
    }

    /**
     * A single contract under the details key takes precedence over the bulk array. Each bulk
     * entry is cast to ContractSelectedParcelable. A missing bundle, or an empty or absent array,
     * adds nothing. Otherwise addContracts starts from the first contract.
     */
    public final void handleContractDetailsExtras(Intent data) {
        Bundle bundle = data.getExtras();
        ContractSelectedParcelable[] selectedArray = null;
        if (bundle != null) {
            ContractSelectedParcelable selected = bundle.getParcelable("atws.contractdetails.data");
            if (selected != null) {
                selectedArray = new ContractSelectedParcelable[] { selected };
            }
            if (selectedArray == null) {
                Parcelable[] parcelables = bundle.getParcelableArray("atws.contractdetails.data.bulk");
                if (parcelables != null && parcelables.length > 0) {
                    selectedArray = new ContractSelectedParcelable[parcelables.length];
                    int i = 0;
                    for (Parcelable parcelable : parcelables) {
                        selectedArray[i++] = (ContractSelectedParcelable) parcelable;
                    }
                }
            }
        }
        if (selectedArray != null) {
            addContracts(selectedArray, 0);
        }
    }

    public int getViewportRowCount() {
        // Computed once from the table height; a computed 0 is treated as unset, so the
        // computation is repeated on the next call.
        if (viewportRowCount == 0) {
            viewportRowCount = BaseUIUtil.getRowCount(ScreenMetrics.getTableHeight(getHostActivity(), true), true);
        }
        return viewportRowCount;
    }

    @Override
    public void onStopGuarded() {
        // A details result deferred by deferActivityResult is handled only once the fragment
        // stops.
        Runnable action = pendingDetailsAction;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void onResumeGuarded() {
        // Pages are rebuilt before the deferred result runs, so a result that adds contracts works
        // on the current pages.
        restoreSubscriptionState();
        Runnable action = pendingResultAction;
        if (action != null) {
            action.run();
        }
        subscribeRows();
        QuotesAdapter adapter = getAdapter();
        adapter.refreshRows();
        super.onResumeGuarded();
        // Without a cached layout, the page layout for this page name is applied again, the
        // columns are restored and the rows are refreshed a second time.
        if (!Client.getInstance2().isLayoutCached()) {
            adapter.setLayoutReady(false);
            PageLayout.of(adapter.getPage(), getQuotesPageName()).apply();
            adapter.restoreColumns();
            adapter.refreshRows();
        }
        adapter.resume();
        updateSymbolFlags();
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }
        // Rows are subscribed now and again after the next layout change of the root view, when
        // the visible rows may differ; the listener removes itself, so it fires only once.
        getQuotesSubscription().subscribeRows2();
        rootView2.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootView2.removeOnLayoutChangeListener(this);
                getQuotesSubscription().subscribeRows2();
            }
        });
    }

    public abstract void subscribeRows();

    public void openDefaultMarketDataWebApp() {
        // Opens the picker with no symbol preselected.
        openMarketDataWebApp(null);
    }

    /**
     * Opens the contract picker limited to the event contract security type, in multiple-selection
     * mode. The choice returns as a SELECT_CONTRACT result and is added through
     * handleContractDetailsExtras. Without a context nothing opens.
     */
    public void openMarketDataWebApp(String selectedSymbol) {
        Context context = getContext();
        if (context != null) {
            IntentLauncher intentLauncher = getLauncher();
            Intent intentCreateSelectContractIntent = SelectContractIntents.createSelectContractIntent(
                    context,
                    false,
                    new String[]{SecurityType.EVENT_CONTRACT.getCode()},
                    selectedSymbol,
                    OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION
            );
            intentLauncher.openSearch(intentCreateSelectContractIntent);
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        // Written under the key that onCreateGuarded2 reads back.
        bundle.putParcelable("atws.form.quotes.mktDataAvailability", mktDataMessage);
        QuotesAdapter adapter = getAdapter();
        if (adapter != null) {
            OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
            // Scroll position and expanded rows are saved only when both the adapter and its
            // recycler view exist.
            if (recyclerView != null) {
                adapter.saveScrollPosition(recyclerView);
                adapter.saveExpandedState();
            }
        }
    }

    public void onRowClicked(int position, RecyclerView.Adapter adapter) {
        QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;
        QuotesTableRow row = (QuotesTableRow) quotesAdapter.getRowAt(position);
        // A fake row opens the placeholder action; a real row is passed on only when its quote is
        // selectable, and all other clicks are ignored.
        if (row.isFake()) {
            onPlaceholderRowClicked();
        } else if (row.getQuoteItem().isSelectable()) {
            onRowSelected(row, quotesAdapter, position);
        }
    }

    @Override
    public void onSnapshotAvailable(boolean snapshotAvailable) {
        // The new snapshot state is recorded before the messages are cleared, which also removes
        // dialog 6 and redraws the table.
        mktDataMessage.setSnapshotAvailable(snapshotAvailable);
        clearMktDataMessages();
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) {
        // Set first, because scrollToAddedQuoteOnLayout registers its listener on this view.
        rootView2 = v;
        scrollToAddedQuoteOnLayout();
    }

    public void refreshSelectedRows(String[] contracts) {
        QuotesAdapter adapter = getAdapter();
        boolean refresh = true;
        // With a table controller and an adapter, the adapter's own row list is reordered. A
        // successful update reapplies the filter or updates the rows, then refreshes the rows, and
        // the controller refresh is skipped. Without them, the subscription's row list is
        // reordered, and the controller refresh is wanted only when nothing survived; for example,
        // empty contracts lead to refresh being true.
        if (getTableController() != null && adapter != null) {
            boolean updated = updateSelectedRows(adapter.getRowList(), contracts);
            if (updated) {
                if (adapter.isFiltered()) {
                    adapter.applyFilter();
                } else {
                    adapter.updateRows();
                }
                adapter.refreshRows();
                refresh = false;
            }
        } else {
            refresh = !updateSelectedRows(((QuotesSubscription) getSubscription()).getRowList(), contracts);
        }
        if (refresh && getTableController() != null) {
            getTableController().refresh();
        }
    }

    public void refreshTableAsync() {
        // Posted to the root view's queue, so the relayout runs after the current pass rather than
        // inside it.
        rootView2.post(this::refreshTableLayout);
    }

    /** The quote of the row whose contract is this conid or conidEx; null when no row has it. */
    public static QuotePersistentItem findRowByConid(List rows, String conid) {
        for (Object o : rows) {
            QuotePersistentItem item = o instanceof QuotesTableRow ? ((QuotesTableRow) o).getQuoteItem() : null;
            // A row matches by its conidEx text or by its numeric conid written as a string; conid
            // must be non-null because equals is called on it, and entries that are not table rows
            // are skipped.
            if (item != null && (conid.equals(item.getConIdExText()) || conid.equals(String.valueOf(item.getConIdValue())))) {
                return item;
            }
        }
        return null;
    }

    public void openContractDetails(QuotesAdapter adapter, QuotesTableRow selectedRow, boolean cacheContracts, String preSelectTabId) {
        if (adapter == null) {
            return;
        }
        if (selectedRow == null) {
            getLogger().err("Attempt to open Contract Details for null row");
            return;
        }
        QuotePersistentItem quoteItem = selectedRow.getQuoteItem();
        if (quoteItem == null) {
            getLogger().err("Failed to open Contract Details since row is undefined or fake.");
            return;
        }
        Record record = selectedRow.getRecord();
        if (record == null) {
            getLogger().err("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        // Counts only the page's rows: the footer, the leading row and a trailing fake row are
        // taken off. For example, 6 items with a footer, no leading row and a fake fifth item
        // leave 4.
        int adapterItemsCount = adapter.getItemCount();
        if (adapter.hasFooter()) {
            adapterItemsCount--;
        }
        // the leading row is the table's own, not a row of the page
        if (adapter.hasLeadingRow()) {
            adapterItemsCount--;
        }
        if (((QuotesTableRow) adapter.getItemAt(adapterItemsCount - 1)).isFake()) {
            adapterItemsCount--;
        }
        // When the first item is fake, copying starts at 1 and slot 0 of the array stays null, so
        // array indexes keep matching adapter positions.
        int startIdx = ((QuotesTableRow) adapter.getItemAt(0)).isFake() ? 1 : 0;
        ContractSelectedParcelable[] rows = new ContractSelectedParcelable[adapterItemsCount];
        for (int i = startIdx; i < adapterItemsCount; i++) {
            QuotesTableRow row = (QuotesTableRow) adapter.getRowAt(i);
            rows[i] = new ContractSelectedParcelable(row.getQuoteItem());
        }
        // The full row list is passed so that it can be cached under the request counter when
        // cacheContracts is true.
        Intent detailsActivity = buildContractDetailsIntent(quoteItem, record, rows, cacheContracts);
        if (preSelectTabId != null) {
            detailsActivity.putExtra("atws.contractdetails4.preSelectTabId", preSelectTabId);
        }
        getLauncher().openDetails(detailsActivity);
    }

    public Intent buildContractDetailsIntent(QuotePersistentItem quoteItem, Record record, ContractSelectedParcelable[] rows, boolean cacheContracts) {
        // Marks the quote as opened from the watchlist before it is wrapped in the parcelable.
        quoteItem.setOriginator("Watchlist");
        ContractSelectedParcelable parcelable = new ContractSelectedParcelable(quoteItem, record.getContractInfo());
        // Event contracts open in the web app when the feature is enabled
        if (
            SecurityType.isEventContract(parcelable.getSecType()) && FeaturesHelper.instance().isEventContractWebAppEnabled()
        ) {
            // This intent carries neither the row list nor a request counter, so cacheContracts
            // has no effect on this path.
            return AppFacade.getRootIntents().createEventContractIntent(
                    requireContext(),
                    record.getConidEx(),
                    parcelable.getContract().getConid(),
                    record.getSymbol(),
                    record.getCompanyName(),
                    record.getListingExchange()
            );
        }

        // The details screen class depends on whether the quote is extended and the new details
        // screen is enabled.
        Class<?> targetClass = AppFacade.getAlertIntents().getContractDetailsClass(quoteItem.isExtended() && FeaturesHelper.instance().isNewContractDetailsEnabled());
        Intent intent = new Intent(requireContext(), targetClass);
        intent.putExtra("atws.contractdetails.data", parcelable);
        // The counter is put in the intent extras and, when cacheContracts is true, also keys the
        // cached row list, so the details screen can look that list up.
        int counter = RequestCodeHost.nextRequestCode();
        if (cacheContracts) {
            RecordUiUtils.setCachedContractDetails(counter, rows);
        }
        intent.putExtra("atws.intent.counter", counter);
        return intent;
    }

    public void openPageEditor(BaseActivity activity) {
        openPageEditorWithTitle(activity, null);
    }

    @Override
    public void clearMktDataMessages() {
        // Nulling dialog makes the next addMktDataMessage show dialog 6 again rather than update a
        // removed one.
        mktDataMessage.clear();
        dialog = null;
        getActivity().removeDialog(6);
        getAdapter().notifyDataSetChanged();
    }

    public void openPageEditorWithTitle(BaseActivity activity, String title) {
        List<String> pageNames = new ArrayList<>();
        QuotesPageTracker pageHandler = getPageTracker();
        // One slot for each page other than the current one. The names and counts are filled in
        // step with idxOfExposedPages, and slots left unused stay 0.
        int[] rowsCountArray = new int[pageHandler.getPages().size() - 1];
        int idxOfExposedPages = 0;
        for (QuotePage page : (List<QuotePage>) pageHandler.getPages()) {
            String pageName = pageHandler.pageTitle(page);
            int index = pageHandler.getPages().indexOf(page);
            // When the list lookup fails, the page is found again by its title.
            if (index < 0) {
                index = pageHandler.indexOfPage(pageName);
            }
            // Only immutable watchlist pages other than the current one are offered as targets;
            // each is named by its id, or by its title when the id is empty.
            if (index != getCurrentPageIndex() && !page.isMutable() && page.isWatchlist()) {
                String pageId = page.getId();
                pageNames.add(StringUtils.isNotEmpty(pageId) ? pageId : pageName);
                rowsCountArray[idxOfExposedPages++] = page.getRows().size();
            }
        }
        Intent intent = new Intent(activity, QuotesPageEditActivity.class);
        QuotePage adapterQuotePage = getAdapter().getPage();
        intent.putExtra("atws.form.quotes.quotesPageContent", adapterQuotePage.getRowSymbols());
        String adapterPageId = adapterQuotePage.getId();
        intent.putExtra("atws.form.quotes.id_or_name", StringUtils.isNotEmpty(adapterPageId) ? adapterPageId : adapterQuotePage.getName());
        intent.putExtra("atws.form.quotes.quotesOtherPageList", pageNames.toArray(new String[pageNames.size()]));
        intent.putExtra("atws.form.quotes.quotesOtherPageListSize", rowsCountArray);
        if (title != null) {
            intent.putExtra("atws.activity.title", title);
        }
        intent.putExtra("atws.quotes.pageName", adapterQuotePage.getName());
        if (activity != null) {
            // The result comes back as EDIT_PAGE and, like every result that is not a deferred
            // search, is handled on the next resume.
            activity.startActivityForResult(intent, ActivityRequestCodes.EDIT_PAGE);
        } else {
            CommonUtils2.logError("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
        }
    }

    public void openSwap(Record record) {
        ((QuotesSubscription) getOrCreateSubscription()).setPendingAlroLix(null);
        // In read-only mode the record is parked and a mode switch is requested; the switch logic
        // from createRoRwSwitchLogic shows the dialog afterwards. Otherwise the dialog opens at
        // once.
        if (Control.instance().isReadOnly()) {
            ((QuotesSubscription) getOrCreateSubscription()).setPendingAlroLix(record);
            getSwitchLogic().requestSwitch(null);
        } else {
            showSwapDialog(record);
        }
    }

    public final void showSwapDialog(Record record) {
        SwapBottomSheetDialogFragment.showForMarketData(record, getChildFragmentManager());
    }

    /**
     * Hook called by addContracts when a contract belongs on another page; j is the index of that
     * contract, so adding can resume from it.
     */
    public void onContractsNeedSwitch(QuotesPageTracker pageTracker, ContractSelectedParcelable[] contracts, int destPageIndex, int i) {
    }

    /**
     * Adds contracts from index i onward to the page that the tracker picks for each one; a result
     * of -2 shows a toast and skips that contract. Afterwards the table relayouts and scrolls to
     * the first quote added.
     */
    public void addContracts(ContractSelectedParcelable[] contracts, int i) {
        QuotesPageTracker pageTracker = getPageTracker();
        if (pageTracker == null) {
            return;
        }
        QuotePersistentItem firstAddedQuote = null;
        int jMaxIterations = contracts.length;
        for (int j = i; j < jMaxIterations; ++j) {
            QuotePersistentItem quoteToAdd = contracts[j].getQuoteItem();

            int destPageIndex = pageTracker.findPageForQuote(quoteToAdd);

            if (destPageIndex == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            } else {
                // With a table controller, a contract for another page hands the rest of the work
                // to onContractsNeedSwitch and stops the loop. A quote already on the page is not
                // added twice, and a missing adapter ends the call before the relayout and scroll.
                if (getTableController() != null) {
                    if (destPageIndex != pageTracker.getSelectedIndex()) {
                        onContractsNeedSwitch(pageTracker, contracts, destPageIndex, j);
                        return;
                    }

                    if (!ActiveSession.containsQuote(quoteToAdd, pageTracker.getCurrentPage().getRows())) {
                        ((QuotesSubscription) getOrCreateSubscription()).addRowFromQuote(pageTracker.getCurrentPage(), quoteToAdd, false);

                        if (!isSilentAdd()) {
                            QuotesAdapter adapter = getAdapter();
                            if (adapter == null) {
                                return;
                            }

                            if (firstAddedQuote == null) {
                                firstAddedQuote = quoteToAdd;
                            }

                            adapter.refreshRows();
                            if (adapter.isFiltered()) {
                                adapter.applyFilter();
                            } else {
                                adapter.updateRows();
                            }
                        }
                    }
                } else {
                    // Without a table controller, a contract for another page unsubscribes the
                    // current rows, registers the callbacks, selects that page and adds the quote
                    // to it; later contracts are then compared with the newly selected page.
                    if (destPageIndex != pageTracker.getSelectedIndex()) {
                        ((QuotesSubscription) getOrCreateSubscription()).unsubscribeRows();
                        SubscriptionMgr.addSubscription(getSubscriptionCallbacks());
                        pageTracker.selectPage(destPageIndex);
                        QuotesPageTracker.addQuote(pageTracker.getCurrentPage(), quoteToAdd);
                    } else {
                        ((QuotesSubscription) getOrCreateSubscription()).addRow(new QuotesTableRow(quoteToAdd));
                    }
                }
            }
        }
        PageSwiper.PageHolder tableHolderInterface = getTableHolder();
        if (tableHolderInterface != null) {
            ((FixedColumnTableLayoutManager) tableHolderInterface.getRecyclerView().getLayoutManager()).prepareRelayout(true);
            if (firstAddedQuote != null) {
                scrollToInstrument(firstAddedQuote);
            }
        }
    }

    public final void scrollToAddedQuoteOnLayout() {
        // Runs only when the activity intent names an added quote and the subscription has not
        // scrolled to it yet; the flag is set on the first layout, so the scroll happens once per
        // subscription.
        if (getActivity().getIntent().hasExtra("atws.quotes.addedquoteconidex") && !((QuotesSubscription) getSubscription()).isAddedQuoteScrolled()) {
            rootView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String addedConidEx = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    QuotePersistentItem addedQuote = findQuoteByConidEx(getAdapter().getRowList(), addedConidEx);
                    ((QuotesSubscription) getSubscription()).setAddedQuoteScrolled(true);
                    // A quote that is not found is only logged outside strict mode.
                    if (addedQuote == null && !ConfigHolder.instance().isStrictMode()) {
                        CommonUtils2.logError("Failed to locate scroll to item for conid!" + addedConidEx);
                    } else {
                        scrollToInstrument(addedQuote);
                    }
                }
            });
        }
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "BaseQuotesFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean launchRequestedActivity(Activity activity, Intent intent) {
                // When the base logic launches nothing, a swap record parked by openSwap is shown
                // and cleared; the method returns true in every case.
                if (super.launchRequestedActivity(activity, intent)) {
                    return true;
                }
                Record record = ((QuotesSubscription) BaseQuotesFragment.this.getOrCreateSubscription()).getPendingAlroLix();
                if (record != null) {
                    BaseQuotesFragment.this.showSwapDialog(record);
                    ((QuotesSubscription) BaseQuotesFragment.this.getOrCreateSubscription()).setPendingAlroLix(null);
                }
                return true;
            }
        };
    }

    public IntentLauncher getLauncher() {
        return intentLauncher;
    }

    /**
     * Entry points that open search, details and search results; outcomes return to
     * onActivityResult through the request code used.
     */
    public interface IntentLauncher {
        void openSearch(Intent intent);
        void openDetails(Intent intent);
        void openSearchResults(Intent intent);
    }

    /**
     * Starts search and search results from the host activity with their request codes; logs when
     * the fragment has no activity.
     */
    public class FragmentIntentLauncher implements IntentLauncher {
        @Override
        public void openSearch(Intent intent) {
            ComponentActivity activity = BaseQuotesFragment.this.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logError("Activity is null, cannot open contract search.");
            }
        }
        @Override
        public void openDetails(Intent intent) {
        }

        @Override
        public void openSearchResults(Intent intent) {
            ComponentActivity activity = BaseQuotesFragment.this.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, ActivityRequestCodes.SEARCH_RESULTS);
            } else {
                CommonUtils2.logError("Activity is null, cannot open search results.");
            }
        }
    }

    public class ActivityIntentLauncher implements IntentLauncher {

        @Override
        public void openSearch(Intent intent) {
            ComponentActivity activity = BaseQuotesFragment.this.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logError("Activity is null, cannot open contract search.");
            }
        }

        /**
         * Details use the SELECT_CONTRACT code, so a details screen that returns OK with contract
         * extras adds those contracts the same way a search does.
         */
        @Override
        public void openDetails(Intent intent) {
            ComponentActivity activity = BaseQuotesFragment.this.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logError("Activity is null, cannot open contract details.");
            }
        }

        @Override
        public void openSearchResults(Intent intent) {
            ComponentActivity activity = BaseQuotesFragment.this.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, ActivityRequestCodes.SEARCH_RESULTS);
            } else {
                CommonUtils2.logError("Activity is null, cannot open search results.");
            }
        }
    }

    /**
     * Keeps a frame of display-row indexes, firstVisibleRow to lastVisibleRow inclusive, whose
     * rows are flagged visible for market data. Updates are held back while a fling settles and
     * run once scrolling is idle.
     */
    public class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {  // Flag rows available for subscription
        public int firstVisibleRow = 0;
        public int lastVisibleRow = 0;
        public int lastState;
        /**
         * Set when a scroll event arrives while the list settles; the idle state clears it and
         * runs the held update.
         */
        public boolean flingBlock;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            lastState = newState;
            boolean stopScrolling = newState == RecyclerView.SCROLL_STATE_IDLE;
            if (flingBlock && stopScrolling) {
                flingBlock = false;
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logDebug("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(recyclerView, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            FixedColumnTableLayoutManager layoutMgr = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = layoutMgr.getFirstVisiblePosition();
            int lastVisible = layoutMgr.getLastVisiblePosition();
            if (Control.isDebugEnabled()) {
                CommonUtils2.logDebug("onScrolled: first=" + firstVisible + "; last=" + lastVisible + "; lastState=" + lastState + "; flingBlock=" + flingBlock);
            }
            // During a fling, only the flag is set, so rows are not re-flagged on every frame of
            // the fling.
            if (lastState == RecyclerView.SCROLL_STATE_SETTLING) {
                flingBlock = true;
                return;    // wait until the fling settles
            }
            flingBlock = false;
            updateVisibleRows(recyclerView, false);
        }

        /** The page came into view: its visible rows are flagged for subscription, after the next layout when delayed. */
        public void notifyShown(final RecyclerView recyclerView, boolean delayed) {
            if (delayed) {
                recyclerView.post(() -> updateVisibleRows(recyclerView, true));
            } else {
                updateVisibleRows(recyclerView, true);
            }
        }

        public void updateVisibleRows(RecyclerView recyclerView, boolean force) {
            FixedColumnTableLayoutManager layoutMgr = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int last;
            // Layout positions are shifted down by one to give display-row indexes.
            int first = layoutMgr.getFirstVisiblePosition() - 1;

            // In "first rows only" mode only first row is accounted for subscription
            last = firstRowsOnly ? first : layoutMgr.getLastVisiblePosition() - 1;

            if (CommonUtils2.isLogEnabled() && SimulationFlag.isSimulationModeStatic()) {
                CommonUtils2.logDebug(" updateVisibleRows: force=" + force + "; first=" + first + "; last=" + last + "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
            }
            AbstractQuoteList adapter = (AbstractQuoteList) recyclerView.getAdapter();
            if (adapter != null) {
                List<QuotesTableRow> ll = adapter.getDisplayRows();
                List<QuotesTableRow> rows = new ArrayList<>(ll);
                int cc = rows.size();

                boolean needSubscribe;
                // When the visible range stays inside the current frame and no update is forced,
                // only rows whose flag is still null are filled, and subscribing happens only if
                // such a row was found.
                if (first >= firstVisibleRow && lastVisibleRow >= last && !force) {
                    needSubscribe = false;
                    for (int i = first; i <= last && i < cc; i++) {
                        QuotesTableRow row = rows.get(i);
                        if (row.getVisible() == null) { // fill visibleFlag gaps
                            row.setVisible(firstVisibleRow <= i && i <= lastVisibleRow);
                            needSubscribe = true;
                        }
                    }
                } else {
                    int viewportRows = getViewportRowCount();
                    int extraRowsToSubscribeCount;
                    if (firstRowsOnly) {
                        extraRowsToSubscribeCount = 1;
                    } else {
                        // The margin is at least 5 rows, or half the viewport. For example, a
                        // 20-row viewport showing rows 30 to 49 gives a margin of 10 and a frame
                        // of 20 to 59, clamped to the item count.
                        extraRowsToSubscribeCount = Math.max(5, viewportRows / 2);
                    }

                    // Clamp the indices.
                    int itemCount = adapter.getItemCount();
                    firstVisibleRow = Math.max(0, first - extraRowsToSubscribeCount);
                    lastVisibleRow = Math.min(last + extraRowsToSubscribeCount, itemCount);

                    CommonUtils2.logWithFlag(" updateVisibleRows: new frame: firstVisibleRow=" + firstVisibleRow + "; lastVisibleRow=" + lastVisibleRow + "; viewportRowsCount=" + viewportRows + "; extraRowsToSubscribe=" + extraRowsToSubscribeCount, true);
                    // Each row in the "visible frame" is "visible" for market data subscription.
                    for (int i = 0; i < cc; i++) {
                        rows.get(i).setVisible(firstVisibleRow <= i && i <= lastVisibleRow);
                    }
                    needSubscribe = true;
                }

                // The subscribe call is made only when the adapter reports itself dirty; otherwise
                // a warning is logged.
                if (needSubscribe) {
                    if (adapter.isDirty()) {
                        getQuotesSubscription().subscribeRows2();
                    } else {
                        CommonUtils2.logWarning("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                    }
                }
            }
        }

    }

    public abstract PageSwiper getTableController();

    public abstract void onRowSelected(QuotesTableRow selectedRow, QuotesAdapter adapter, int rowIndex);

    public abstract String getTitle();

    @Override
    public void addMktDataMessage(String key, NamedValue value) {
        mktDataMessage.add(key, value);
        // The first message shows dialog 6, and createDialog stores it in dialog; later messages
        // only replace its text.
        if (dialog == null) {
            showDialogById(6);
        } else {
            dialog.setMessage(mktDataMessage.getMessage());
        }
    }

    /** The expanded row reports a contract whose market data is missing: it joins the messages. */
    @Override
    public void onRowDataReady(String record, NamedValue shortInfo) {
        addMktDataMessage(record, shortInfo);
    }

    @Override
    public String getMktDataMessage() {
        return mktDataMessage.getMessage().toString();
    }

    @Override
    public T getQuotesSubscription() {
        return getSubscription();
    }

    public void restoreSubscriptionState() {
        // A pending selection is completed first: edit mode is turned off, the selection is marked
        // as changed and the pending flag is cleared.
        if (getQuotesSubscription().isSelectionPending()) {
            getPageTracker().setEditMode(false);
            getQuotesSubscription().setSelectionChanged(true);
            getQuotesSubscription().setSelectionPending(false);
        }
        rebuildPages(pendingReload);
    }

    public abstract void onPlaceholderRowClicked();

    public final void scrollToInstrument(QuotePersistentItem quotePersistentItem) {
        // Waits one second, then scrolls only while the fragment is attached and resumed, and only
        // when the adapter holds the quote.
        rootView2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isResumed()) {
                    QuotesAdapter adapter = getAdapter();
                    int adapterIndex = adapter.indexOfQuote(quotePersistentItem);
                    if (adapterIndex != -1) {
                        scrollToRowIndex(adapter, adapterIndex, quotePersistentItem);
                    }
                }
            }
        }, 1000);
    }

    public void scrollToRowIndex(QuotesAdapter adapter, int adapterIndex, QuotePersistentItem quotePersistentItem) {
        PageSwiper.PageHolder tableHolder = getTableHolder();
        if (tableHolder != null) {
            tableHolder.getRecyclerView().smoothScrollToPosition(adapterIndex);
        }
    }

    public void deferActivityResult(final int request, final int result, final Intent data) {
        // A successful deferred search that has data waits for onStop; every other result waits
        // for the next resume. Each slot holds one action, so a later result replaces one that has
        // not run yet.
        if (result == Activity.RESULT_OK && request == ActivityRequestCodes.DEFERRED_SEARCH && data != null) {
            pendingDetailsAction = () -> handleDetailsResult(request, result, data);
        } else {
            pendingResultAction = () -> handleEditPageResult(request, result, data);
        }
    }

    public final void handleEditPageResult(int request, int result, Intent data) {
        // Clears the slot before handling, so the result is processed once.
        pendingResultAction = null;
        handleActivityResult(request, result, data);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Nothing is handled at once; the result is stored and runs later in the lifecycle.
        deferActivityResult(request, result, data);
    }

    @Override
    public Dialog createDialog(int id, Bundle bundle, Activity activity) {
        // Dialog 6 is the market data availability dialog, kept in dialog. Dialog 182 is an error
        // dialog whose detail text comes from the bundle, so it needs a non-null bundle. Other ids
        // go to the base class.
        if (id != 6) {
            if (id != 182) {
                return super.createDialog(id, bundle, activity);
            }
            return BaseUIUtil.createErrorDialog(activity, 182,
                    new ErrorInfo(L10N.getString(R.string.SCREENER_REQUEST_FAILED),
                    bundle.getString("atws.activity.scanner.rt_errors"), true));
        }
        return dialog = MktDataAvailability.createDialog(activity, this);
    }

    public void awaitLayoutThenCallback() {
        // The listener removes itself on the first global layout and then calls the onLayoutReady
        // hook, so the hook runs once per call.
        rootView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutReady();
            }
        });
    }

    public void onLayoutReady() {
    }

    public void updateSymbolFlags() {
        Client.getInstance2().getLoginMode();
        if (Client.getInstance2().isExchangeCheckEnabled()) {
            List<QuotesTableRow> rows = getAdapter().getRowList();
            for (QuotesTableRow row : rows) {
                MarketDataEntry data = row.getMarketData();
                String exchange = data == null ? null : data.getExchange();
                if (exchange == null) continue;
                if (ExchangeUtils.isDisabled(exchange)) {
                    break;
                }
                ExchangeUtils.isEventExchange(exchange);
            }
        }
    }
}
