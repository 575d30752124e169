/*
 * Keeps the quotes screen's rows subscribed to market data and keeps its pages in step with the
 * stored watchlists and scanners. The shown page's rows live in rows. subscribeRows2 compares them
 * with the rows subscribed last time as visible or invisible, and sends every subscribe and
 * unsubscribe record in one batch through Control. Two listener objects receive storage and sync
 * callbacks, usually move to the UI thread, and then rebuild pages, refresh the adapter, or set
 * resubscribePending and update the page footer. The watchlist subscription id is written on the
 * worker thread, and every access to it takes the object lock. rowsAdapter and pageManager must be
 * set before a fragment is bound or unbound, because both callbacks dereference them.
 */
package app.quotes;

import app.logging.StringUtils;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.contracts.ComboContract;
import app.contracts.ContractOpener;
import app.events2.TradeActionRouter;
import app.quote.QuotePersistentItem;
import app.quotes2.AbstractQuoteList;
import app.quotes2.QuotePage;
import app.quotes2.QuotePageModel;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;
import resources.StringResources;
import atws.contract.info.ScannerContent;
import app.subscriptions.SubscriptionTracker;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails4.ContractDetailsActions;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.longpresspopup.WatchlistLongPressPopupItem;
import atws.activity.quotes.longpresspopup.WatchlistPopupItemsProvider;
import atws.activity.quotes.simplified.SimplifiedWatchlistScreenType;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.RowFilter;
import atws.shared.util.BaseUIUtil;

import ccpcloud.ScannerStorageAction;
import atws.shared.persistent.LocalWatchlist;
import ccpcloud.WatchlistStorageMessage;

import control.Control;
import control.MarketDataEntry;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import utils.CommonUtils2;
import utils.SimulationFlag;
import quotes.QuotesAdapter;

/**
 * Acts as the page model of the quotes screen. The overridden getters hand out the live row list,
 * the page tracker and the storage listener. The subscribe, unsubscribe and resubscribe overrides
 * drive the market-data and storage subscriptions.
 */
public class QuotesSubscription extends ActivityChartHelper implements QuotePageModel {
    /**
     * Set in onFragmentBound and cleared in onFragmentUnbound. It is null while no screen is
     * bound, so every UI-thread callback below checks it before use.
     */
    public QuotesFragmentHost quotesFragment;
    /**
     * Created once in the constructor through createQuotesModel, which a subclass may override.
     * getHostFragment, getPageTracker and the static getQuotesModel all return this same tracker.
     */
    public final QuotesPageTracker quotesModel;
    /**
     * Set by suspend and by resubscribe. While it is true, unsubscribe skips
     * persistWatchlistChanges, and unsubscribe always sets it back to false.
     */
    public boolean suspended;
    /**
     * The shown page's rows. setRowsAndSelect replaces the whole list, while insertRowAt and
     * removeRow change it in place and then store the tracker.
     */
    public List<QuotesTableRow> rows = new ArrayList<>();
    /**
     * Rows subscribed as visible after the last subscribeRows2 pass. subscribeRows2 rebuilds this
     * list, and unsubscribeRow removes rows from it one at a time.
     */
    public final List<QuotesTableRow> subscribedVisibleRows = new ArrayList<>();
    /**
     * Rows subscribed through their sub-record as invisible. It is kept the same way as
     * subscribedVisibleRows, and subscribeRows2 adds each row with a known visibility to exactly
     * one of the two lists.
     */
    public final List<QuotesTableRow> subscribedInvisibleRows = new ArrayList<>();
    /**
     * Created in reloadSubscriptions for scanner pages. startScannerSubscription and
     * stopScannerSubscription do nothing while it is null.
     */
    public ScannerSubscriptionHolder scannerSubscription;
    /**
     * Id returned by fetchAndSubscribe. clearSubscriptionId cancels it and sets it to null, under
     * the same lock as subscribeToWatchlist.
     */
    public String subscriptionId;
    public boolean forceReload;
    public boolean selectionPending;
    public boolean syncEnabled;
    /**
     * Written only by setLoading and read by isNeedsRefresh.
     */
    public boolean needsRefresh;
    /**
     * Each inserted row gets it as its row listener, and it is given the fragment on bind and null
     * on unbind.
     */
    public TableStyle rowsAdapter;
    /**
     * Supplies the adapter. refreshPage and notifyPageUpdate accept null, but subscribeRows2,
     * unsubscribeRow for invisible rows and onFragmentUnbound call methods on it.
     */
    public PageManager pageManager;
    /**
     * Set when the watchlist could not be subscribed or storage reported no scanner changes. The
     * compareAndSet(false, true) calls make only the first setter update the footer.
     * retrySubscribe clears it, and needsWatchlistSync reads it.
     */
    public final AtomicBoolean resubscribePending = new AtomicBoolean();
    public AtomicBoolean loadPending = new AtomicBoolean();
    public final WatchlistPopupItemsProvider longPressPopup = new WatchlistPopupItemsProvider();
    /**
     * Static, so one value is shared by all instances. When it is true, subscribeRows2 calls
     * resetState(false) on a record that moves from visible to invisible.
     */
    public static boolean deselectOnRemove;
    public Record selectedRecord = null;
    /**
     * Volatile because it is written on the caller's thread and read on the worker thread in
     * subscribeToWatchlist. subscribeCurrentWatchlist compares its id to decide whether to
     * subscribe again.
     */
    public volatile LocalWatchlist currentWatchlist;
    /**
     * addSubscribedSymbol keeps entries unique, and unsubscribe clears the list.
     */
    public List<String> subscribedSymbols = new ArrayList<>();
    /** A swap asked for while read-only: opened once the read-write switch is done. */
    public Record pendingAlroLix;
    public boolean addedQuoteScrolled;
    public boolean selectionChanged;

    /**
     * createQuotesModel and shouldRegisterForEvents run inside the constructor, so an override
     * runs before a subclass's own fields are initialized. The tracker exists before the instance
     * is registered with SubscriptionTracker.
     */
    public QuotesSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String configId) {
        super(subscriptionKey);
        quotesModel = createQuotesModel(configId);
        if (shouldRegisterForEvents()) {
            SubscriptionTracker.setSubscription(this);
        }
    }

    /**
     * Empty hook that does nothing in this class.
     */
    public void onPageReady() {

    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public Record getSelectedRecord() {
        return selectedRecord;
    }

    public void setSelectedRecord(Record r) {
        selectedRecord = r;
    }

    /**
     * When it returns false, subscribeRows2 does not subscribe the sub-record of a row that just
     * became invisible.
     */
    public boolean allowInvisibleRows() {
        return true;
    }

    /**
     * Decides whether the constructor and reloadSubscriptions register this instance with
     * SubscriptionTracker.
     */
    public boolean shouldRegisterForEvents() {
        return true;
    }

    @Override
    public void attachFragment(BaseFragmentHost fragment) {
        // The scanner holder is started after the superclass attaches the fragment. Nothing
        // happens if no holder exists yet.
        super.attachFragment(fragment);
        startScannerSubscription();
    }

    /**
     * Returns false when there is no page manager or it has no adapter. syncScannerRows then calls
     * setLoading(true) instead of refreshing.
     */
    public final boolean refreshPage() {
        QuotesAdapter adapter = pageManager != null ? pageManager.getAdapter() : null;
        if (adapter != null) {
            adapter.refresh();
            return true;
        }
        return false;
    }

    /**
     * Synchronized with subscribeToWatchlist, so the id cannot be replaced on the worker thread
     * while it is being cancelled here. The current id is passed to Control even when it is null.
     */
    public final synchronized void clearSubscriptionId() {
        Control.instance().cancelSubscription(subscriptionId);
        subscriptionId = null;
    }

    /**
     * The quote is added to the page's stored list first, then wrapped in a new row for the shown
     * table.
     */
    public void addRowFromQuote(QuotePage currentPage, QuotePersistentItem p, boolean selectNewRecord) {
        QuotesPageTracker.addQuote(currentPage, p);
        insertRow(new QuotesTableRow(p), selectNewRecord);
    }

    /**
     * The row's item leaves the page's stored list before the row leaves the shown table.
     */
    public void removeRowFromWatchlist(QuotePage currentPage, QuotesTableRow row) {
        QuotesPageTracker.removeQuote(currentPage, row.getPersistentItem());
        removeRow(row);
    }

    public void addRow(QuotesTableRow row) {
        insertRow(row, false);
    }

    /**
     * The row always leaves the list and the tracker is always stored. Unsubscribing it and
     * clearing the selection happen only while the subscription is enabled.
     */
    public void removeRow(QuotesTableRow row) {
        rows.remove(row);
        if (!isDisabled()) {
            unsubscribeRow(row);
            updateSelectionFor(row);
        }
        quotesModel.store();
    }

    /**
     * Inserts one slot before the current last row. With 3 rows the position is 2, so the new row
     * goes in at index 2 and the old last row moves to 3. With no rows the position is 0.
     */
    public void insertRow(QuotesTableRow row, boolean selectNewRecord) {
        int size = getItems().size();
        if (size > 0) {
            size--;
        } else {
            size = 0;
        }

        insertRowAt(row, selectNewRecord, size);
    }

    /**
     * An empty list is not sent, so callers can pass an empty batch without any effect.
     */
    public void saveRecords(List<Record> recordsToSave) {
        if (!recordsToSave.isEmpty()) {
            Control.instance().sendRecordsList(recordsToSave);
        }
    }

    /**
     * A position outside 0..size is logged and the row is appended instead. For example, position
     * 5 on 3 rows puts the row at index 3. The listener is set before the row is expanded, and a
     * row is expanded only while the subscription is active and enabled.
     */
    public void insertRowAt(QuotesTableRow row, boolean selectNewRecord, int position) {
        if (position <= rows.size() && position >= 0) {
            rows.add(position, row);
        } else {
            rows.add(row);
            CommonUtils2.logError(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", position, rows.size()));
        }
        row.setRowListener(rowsAdapter);
        if (isActive() && !isDisabled()) {
            row.setExpanded(pageManager, selectNewRecord);
        }
        quotesModel.store();
    }

    public void persistWatchlistChanges() {
        Control.instance().flushChanges();
    }

    /**
     * If the row's market data comes from the source that the expanded-row subscription is keyed
     * on, that subscription is unsubscribed so it no longer follows the removed row.
     */
    public final void updateSelectionFor(QuotesTableRow row) {
        MarketDataEntry md = row.getMarketDataEntry();
        if (md != null && StringUtils.areEqual(md.getSourceType(), getSubscription().key())) {
            getSubscription().unsubscribeInternal(md.getSourceType(), true);
        }
    }

    /**
     * The list is replaced even when the subscription is disabled. Otherwise the first selected
     * row decides the tab model's key. With no selected row the old key is unsubscribed. With a
     * different contract the old key is unsubscribed and the new key and data are set. With the
     * same contract nothing changes.
     */
    public void setRowsAndSelect(List<QuotesTableRow> rows) {
        this.rows = rows;

        if (isDisabled()) {
            return;
        }

        QuotesTableRow selectedRow = null;
        for (final QuotesTableRow row : rows) {
            if (row.isSelected()) {
                selectedRow = row;
                break;
            }
        }

        final Subscription model = getTabModel();

        Object oldKey = model.key();
        if (selectedRow == null) {
            model.unsubscribeInternal(oldKey, true);
        } else {
            ComboContract newKey = selectedRow.getComboContract();
            if (!StringUtils.areEqual(oldKey, newKey)) {
                model.unsubscribeInternal(oldKey, true);
                model.setKeyAndData(newKey, selectedRow.getRowData());
            }
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        // The cast throws ClassCastException for an activity that is not a BaseActivity.
        onActivityAttached((BaseActivity) activity);
    }

    public void onActivityAttached(BaseActivity activity) {
        super.attachActivity(activity);
        startScannerSubscription();
    }

    public void saveScannerChanges(final ScannerContent scannerData) {
        // Runs 300 ms later and reads the current page when it runs, not when it was called. A
        // scanner page gets the scanner's JSON as its filter and is marked pending and stored. A
        // watchlist page only logs an error.
        BaseTwsPlatform.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuotePage currentPage = getHostFragment().getCurrentPage();
                if (!currentPage.isWatchlist()) {
                    currentPage.setFilter(scannerData.encodeJSON().toString());
                    currentPage.markPending();
                    getHostFragment().store();
                } else {
                    CommonUtils2.logError("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + currentPage);
                }
            }
        }, 300L);
    }

    public final void stopScannerSubscription() {
        if (scannerSubscription != null) {
            scannerSubscription.stop();
        }
    }

    public void retrySubscribe() {
        // Acts only if a retry was pending. The flag is cleared in the same atomic step, so
        // concurrent callers update the footer once.
        if (resubscribePending.compareAndSet(true, false)) {
            notifyPageUpdate();
        }
    }

    public void addSubscribedSymbol(String symbolWithEx) {
        if (!subscribedSymbols.contains(symbolWithEx)) {
            subscribedSymbols.add(symbolWithEx);
        }
    }

    /**
     * The static methods from here on forward to the given instance, and the anonymous listeners
     * and runnables below reach the outer object through them.
     */
    public static void refreshFragment(QuotesSubscription quotesSubscription) {
        quotesSubscription.postFragmentRefresh();
    }

    public static void triggerPageNotify(QuotesSubscription quotesSubscription) {
        quotesSubscription.notifyPageUpdate();
    }

    public static void applyWatchlistAction(QuotesSubscription quotesSubscription, WatchlistStorageMessage.WatchlistStorageAction action, List data) {
        quotesSubscription.handleWatchlistStorageAction(action, data);
    }

    public static boolean tryRefreshPage(QuotesSubscription quotesSubscription) {
        return quotesSubscription.refreshPage();
    }

    public static void requestFragmentUpdate(QuotesSubscription quotesSubscription) {
        quotesSubscription.postFragmentUpdate();
    }

    public static void subscribeCurrentWatchlist(QuotesSubscription quotesSubscription) {
        quotesSubscription.subscribeCurrentWatchlist();
    }

    /**
     * Compares by identity, so an equal but separate Record does not match.
     */
    public static boolean isSameRecord(Record record, QuotesTableRow quotesTableRow) {
        return record == quotesTableRow.getRecord();
    }

    /**
     * Calls rebuildPages(false) on the fragment.
     */
    public static void hideFragmentPanel(BaseQuotesFragment baseQuotesFragment) {
        baseQuotesFragment.rebuildPages(false);
    }

    public static AtomicBoolean getResubscribePending(QuotesSubscription quotesSubscription) {
        return quotesSubscription.resubscribePending;
    }

    public static LocalWatchlist getCurrentWatchlist(QuotesSubscription quotesSubscription) {
        return quotesSubscription.currentWatchlist;
    }

    public static QuotesPageTracker getQuotesModel(QuotesSubscription quotesSubscription) {
        return quotesSubscription.quotesModel;
    }

    public static ScannerSubscriptionHolder getScannerSubscription(QuotesSubscription quotesSubscription) {
        return quotesSubscription.scannerSubscription;
    }

    public static PageManager getPageManager(QuotesSubscription quotesSubscription) {
        return quotesSubscription.pageManager;
    }

    public static QuotesFragmentHost getQuotesFragment(QuotesSubscription quotesSubscription) {
        return quotesSubscription.quotesFragment;
    }

    /**
     * Passed to fetchAndSubscribe and returned by getStorageManager, so it receives the storage
     * callbacks for the current watchlist.
     */
    public final WatchlistToCcpStorageMgr.IWatchlistFromCcpListener watchlistListener = new WatchlistToCcpStorageMgr.IWatchlistFromCcpListener() {
        @Override
        public void onScannersUpdate(final ScannerStorageAction action, final List data) {
            // Looks up the current watchlist in the update with indexOf, which uses equals. If
            // found, the shown page takes its ids and takes its filter only when that filter is
            // non-empty, and then the scanner refreshes. If not found, the first caller to set
            // resubscribePending updates the footer.
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index = data.indexOf(getCurrentWatchlist(QuotesSubscription.this));
                    if (CommonUtils2.isLogEnabled()) {
                        CommonUtils2.logDebug(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s", action, data, index));
                    }
                    if (index >= 0) {
                        LocalWatchlist watchlist = (LocalWatchlist) data.get(index);
                        QuotePage page = QuotesSubscription.this.getHostFragment().getCurrentPage();
                        page.updateIds(watchlist);
                        String filter = watchlist.getFilter();
                        if (StringUtils.isNotEmpty(filter)) {
                            page.setFilter(filter);
                        }
                        if (getScannerSubscription(QuotesSubscription.this) != null) {
                            getScannerSubscription(QuotesSubscription.this).refresh();
                        }
                    } else {
                        if (getResubscribePending(QuotesSubscription.this).compareAndSet(false, true)) {
                            triggerPageNotify(QuotesSubscription.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onNoScannerChanges(ScannerStorageAction action) {
            // Runs on the calling thread, unlike the update callbacks. resubscribePending is set
            // at most once until something clears it.
            if (getResubscribePending(QuotesSubscription.this).compareAndSet(false, true)) {
                triggerPageNotify(QuotesSubscription.this);
            }
        }

        @Override
        public void onScannersError(ScannerStorageAction action, String msg) {
            // The error message is shown only when both an activity and a fragment host are bound.
            BaseActivity f = (BaseActivity) QuotesSubscription.this.getActivity3();
            BaseFragmentHost fragmentHost = QuotesSubscription.this.getFragmentHost();
            if (f != null && fragmentHost != null) {
                BaseUIUtil.showMessage(f, fragmentHost.getFragment4().getView(), StringResources.getString(R.string.SCANNER_SYSTEM_ERROR), false);
            }
        }

        @Override
        public void onWatchlistUpdate(final WatchlistStorageMessage.WatchlistStorageAction action, final List data) {
            CommonUtils2.logDebug(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", action, data));
            // The steps run in order on the UI thread. For an initial-list action the loaded flag
            // is set before handleWatchlistStorageAction and subscribeCurrentWatchlist, because
            // subscribeCurrentWatchlist returns early until the initial list is marked loaded.
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFragment(QuotesSubscription.this);
                    boolean listAction = action.initialListAction();
                    if (listAction) {
                        WatchlistToCcpStorageMgr.setInitialListLoaded(true);
                    }
                    applyWatchlistAction(QuotesSubscription.this, action, data);
                    if (listAction) {
                        subscribeCurrentWatchlist(QuotesSubscription.this);
                    }
                }
            });
        }

        @Override
        public void onWatchlistError(final WatchlistStorageMessage.WatchlistStorageAction action, String error) {
            // The quotes view is always refreshed. After an initial-list failure the list is still
            // marked loaded so that subscribing is not blocked. After a GET_AND_SUBSCRIBE failure
            // a retry is left pending.
            refreshFragment(QuotesSubscription.this);
            if (action != null && (action.initialListAction() || action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
                BaseUIUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (action.initialListAction()) {
                            WatchlistToCcpStorageMgr.setInitialListLoaded(true);
                            subscribeCurrentWatchlist(QuotesSubscription.this);
                        } else if (action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE) {
                            LocalWatchlist watchlistRecord = getCurrentWatchlist(QuotesSubscription.this);
                            QuotePage pageData = getQuotesModel(QuotesSubscription.this).getCurrentPage();
                            List toAdd = watchlistRecord != null ? watchlistRecord.getItems() : null;
                            CopyOnWriteArrayList<QuotePersistentItem> currentAdapter = pageData != null ? pageData.getRows() : null;
                            // Compares the watchlist's item count with the page's row count. For
                            // example, 5 items against 4 rows refreshes the whole page. Equal
                            // counts, or a null on either side, update only the footer.
                            if (toAdd != null && currentAdapter != null && (toAdd.size() != currentAdapter.size())) {
                                tryRefreshPage(QuotesSubscription.this);
                            } else {
                                triggerPageNotify(QuotesSubscription.this);
                            }
                            getResubscribePending(QuotesSubscription.this).set(true);
                        }
                    }
                });
            }
            // The error is logged only when it is non-empty.
            if (StringUtils.isNotEmpty(error)) {
                CommonUtils2.logError("QuotesSubscription.IWatchlistFromCcpListener failed" + error);
            }
        }

        @Override
        public void onSyncDone() {
            handleSyncDone();
        }

        public void handleSyncDone() {
            requestFragmentUpdate(QuotesSubscription.this);
        }

        @Override
        public void onTabSelected(final WatchlistToCcpStorageMgr.LibraryTab tab) {
            // Pages are reloaded without adding a default page, then the library opens on the
            // given tab if a quotes fragment is still bound.
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuotesSubscription.this.reloadPagesInternal(false);
                    if (getQuotesFragment(QuotesSubscription.this) != null) {
                        getQuotesFragment(QuotesSubscription.this).openWatchlistLibrary(tab);
                    }
                }
            });
        }
    };

    public final void postFragmentRefresh() {
        // Runs on the UI thread and does nothing if no quotes fragment is bound by then.
        BaseUIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuotesFragmentHost quotesFragmentHost = getQuotesFragment(QuotesSubscription.this);
                if (quotesFragmentHost != null) {
                    quotesFragmentHost.showQuotes();
                }
            }
        });
    }

    public final void postFragmentUpdate() {
        // Same pattern as postFragmentRefresh, but it reports that the watchlists have synced.
        BaseUIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getQuotesFragment(QuotesSubscription.this) != null) {
                    getQuotesFragment(QuotesSubscription.this).onWatchlistsSynced();
                }
            }
        });
    }

    /**
     * Passed to syncWatchlists in subscribe. A watchlist update delivered here is treated as a
     * sync result with the watchlist changed.
     */
    public final WatchlistToCcpStorageMgr.IWatchlistSyncListener ccpSyncListener = new WatchlistToCcpStorageMgr.IWatchlistSyncListener() {

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
            super.onWatchlistUpdate(action, data);
            onSyncResult(true, false);
        }

        @Override
        public void onSyncResult(boolean watchlistChanged, boolean scannersChanged) {
            // The whole result is dropped while isBusy, meaning the shown page holds unstored
            // changes. Otherwise pages are reloaded only if something changed, and the
            // subscriptions are always reloaded.
            QuotesSubscription.this.getLogger().log(String.format(".m_ccpListSync.onCcpSyncFinished: watchlistChanged=%s, scannersChanged=%s", watchlistChanged, scannersChanged));
            if (!QuotesSubscription.this.isBusy()) {
                if (watchlistChanged || scannersChanged) {
                    QuotesSubscription.this.reloadPagesAndNotify(false, true);
                }
                QuotesSubscription.this.reloadSubscriptions();
            }
        }

        @Override
        public void onNoScannerChanges(ScannerStorageAction action) {
            // After the superclass handling, resubscribePending is set at most once and the footer
            // is updated.
            super.onNoScannerChanges(action);
            if (QuotesSubscription.getResubscribePending(QuotesSubscription.this).compareAndSet(false, true)) {
                triggerPageNotify(QuotesSubscription.this);
            }
        }
    };

    @Override
    public WatchlistToCcpStorageMgr.IWatchlistFromCcpListener getStorageManager() {
        return watchlistListener;
    }

    @Override
    public List<?> getItems() {
        return rows;
    }

    public final void subscribeCurrentWatchlist() {
        // Returns early, one check after another, when this is not the current page, Control is
        // offline, the page type is not allowed, or the initial list has not loaded yet.
        if (!isCurrentPage()) {
            return;
        }

        Control control = Control.instance();

        if (!control.isConnected()) {
            return;
        }

        QuotePage quotesPage = getHostFragment().getCurrentPage();
        boolean watchlist = quotesPage.isWatchlist();
        if (watchlist && !control.getAuthStore().isWatchlistAllowed()) {
            return;
        }
        boolean scanner = quotesPage.isScanner();
        if (scanner && !control.getAuthStore().isScannerAllowed()) {
            return;
        }

        if (!WatchlistToCcpStorageMgr.isInitialListLoaded()) {
            CommonUtils2.logDebug("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
            return;
        }

        String name = quotesPage.getId();
        // A page with a non-empty id that matches no stored watchlist is skipped. An empty id goes
        // on to the checks below.
        if (StringUtils.isNotEmpty(name) && CommonUtils2.isCollectionEmpty(WatchlistToCcpStorageMgr.findWatchlistsByName(name))) {
            return;
        }

        final LocalWatchlist watchlistRecord = new LocalWatchlist(quotesPage);
        String id = watchlistRecord.getId();

        // Without an id no subscription can be made. A retry is left pending, only watchlist pages
        // update the footer, and an invalid record is also logged.
        if (!StringUtils.isNotEmpty(id)) {
            resubscribePending.set(true);
            if (watchlist) {
                notifyPageUpdate();
            }
            if (!watchlistRecord.isValid()) {
                CommonUtils2.logError("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
            }
            return;
        }

        // Subscribes only when the watchlist changes. For example, if the current watchlist is A
        // and the page is B, A's id is cancelled and B is subscribed on the worker thread. If the
        // page is A again, nothing happens.
        if (currentWatchlist == null || !StringUtils.areEqualStr(id, currentWatchlist.getId())) {
            clearSubscriptionId();
            currentWatchlist = watchlistRecord;
            resubscribePending.set(false);
            // Subscribing happens on the worker thread.
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    subscribeToWatchlist();
                }
            });
            notifyPageUpdate();
        }
    }

    public final void notifyPageUpdate() {
        // The page footer follows the flags above, and nothing is shown while there is no adapter.
        AbstractQuoteList adapter = pageManager != null ? pageManager.getAdapter() : null;
        if (adapter != null) {
            adapter.onFooterUpdate();
        }
    }

    public final synchronized void subscribeToWatchlist() {
        // Reads the volatile field once, so a concurrent change to null cannot happen between the
        // check and the use.
        LocalWatchlist watchlist = currentWatchlist;
        if (watchlist != null) {
            // subscriptionId is written on the worker thread. clearSubscriptionId reads it on the
            // caller's thread. Any earlier subscription is cancelled before it is replaced.
            clearSubscriptionId();
            subscriptionId = WatchlistToCcpStorageMgr.fetchAndSubscribe(watchlist, watchlistListener);
        }
    }

    public final void handleWatchlistStorageAction(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
        // && binds tighter than ||, so loading is set for an initial-list action, or for a
        // save-hash action with non-empty data, and in both cases only while the tracker has
        // pages.
        if ((action.initialListAction() || action.saveHashValue() && !CommonUtils2.isCollectionEmpty(data)) && getHostFragment().hasPages()) {
            setLoading(true);
        }
        if (action.equals(WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
            resubscribePending.set(true);
            notifyPageUpdate();
        }
        QuotesFragmentHost fragmentHost = quotesFragment;
        if (fragmentHost != null) {
            // Pages are rebuilt only while a quotes fragment is bound. The loading and retry flags
            // above are set either way.
            fragmentHost.rebuildPages(true);
        }
    }

    @Override
    public void subscribe() {
        // syncWatchlists is started on every call. Only when no sync is pending or running are the
        // subscriptions reloaded now. Otherwise the listener schedules a retry.
        boolean syncPending = WatchlistToCcpStorageMgr.isPending(WatchlistToCcpStorageMgr.syncWatchlists(ccpSyncListener));
        boolean syncRunning = WatchlistToCcpStorageMgr.isSyncInProgress(ccpSyncListener);
        if (!syncPending && !syncRunning) {
            ccpSyncListener.postMarkInProgress();
            reloadSubscriptions();
        } else {
            ccpSyncListener.scheduleRetry();
        }
    }

    public boolean needsWatchlistSync() {
        // True when watchlists are not allowed, or when a subscription retry is pending.
        return !Control.instance().getAuthStore().isWatchlistAllowed() || resubscribePending.get();
    }

    /** The page's list is there to show: as isReadyForSubscription. */
    @Override
    public boolean isLoaded() {
        return isReadyForSubscription();
    }

    public boolean isReadyForSubscription() {
        // Without watchlist permission the page is ready at once. With permission it is ready only
        // after the initial list has loaded.
        return !Control.instance().getAuthStore().isWatchlistAllowed() || WatchlistToCcpStorageMgr.isInitialListLoaded();
    }

    public List<String> getSubscribedSymbols() {
        return subscribedSymbols;
    }

    @Override
    public void setLoading(boolean loading) {
        // Only records the flag. The shown list is not touched here.
        needsRefresh = loading;
    }

    /** The activity of the bound quotes screen, null while none is bound. */
    public Activity getActivity3() {
        return hostActivity();
    }

    /** The shown page holds changes that are not stored yet. */
    public boolean isBusy() {
        QuotesPageTracker tracker = getHostFragment();
        // hasPages is checked first, so getCurrentPage is never called on a tracker with no pages.
        return tracker.hasPages() && tracker.getCurrentPage().isBusy();
    }

    /** The quotes screen is shown inside the main (root container) screen, not in an activity of its own. */
    public boolean isOpenInRoot() {
        return getActivity3() instanceof atws.activity.main.RootContainerActivity;
    }

    /** The toolbar leaves the row selection state: no selection is pending or changed. */
    public void resetToolbarState() {
        selectionPending = false;
        selectionChanged = false;
    }

    /** The pages are read again from the store; the shown page stays selected. */
    public void resetPages() {
        getHostFragment().reload(false);
    }

    /** The rows of the shown page are subscribed again. */
    public void refreshAll() {
        reloadSubscriptions();
    }

    /** The tracker of the watchlist pages, under the name the quotes screens use. */
    public QuotesPageTracker getPageTracker() {
        return getHostFragment();
    }

    /** The rows of the shown page that this subscription holds. */
    public List<QuotesTableRow> getRowList() {
        return rows;
    }

    public WatchlistPopupItemsProvider getLongPressPopup() {
        return longPressPopup;
    }

    @Override
    public QuotesPageTracker getHostFragment() {
        return quotesModel;
    }

    @Override
    public void unsubscribe() {
        // While enabled, every row is unsubscribed, but the records returned are not sent here.
        // Changes are flushed unless the subscription is suspended or has no rows. Afterwards
        // suspended is cleared, the sync listener is reset, and the current watchlist is only
        // forgotten. The storage-side watchlist unsubscribe happens in onFragmentUnbound.
        if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() + "; subscribedInvisible " + subscribedInvisibleRows.size());
        }
        if (!isDisabled()) {
            super.unsubscribe();
            for (QuotesTableRow row : rows) {
                unsubscribeRow(row);
            }
            if (!suspended && !rows.isEmpty()) {
                persistWatchlistChanges();
            }
        }
        suspended = false;
        ccpSyncListener.postReset();
        currentWatchlist = null;
        subscribedSymbols.clear();
        CommonUtils2.logWithFlag("QuotesSubscription unsubscribed quotes", true);
    }

    public void resume() {
        suspended = false;
    }

    public void suspend() {
        suspended = true;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setSelectionPending(boolean selectionPending) {
        this.selectionPending = selectionPending;
    }

    public boolean isSelectionPending() {
        return selectionPending;
    }

    public void setSelectionChanged(boolean selectionChanged) {
        this.selectionChanged = selectionChanged;
    }

    public Record getPendingAlroLix() {
        return pendingAlroLix;
    }

    public void setPendingAlroLix(Record record) {
        pendingAlroLix = record;
    }

    public boolean isAddedQuoteScrolled() {
        return addedQuoteScrolled;
    }

    public void setAddedQuoteScrolled(boolean scrolled) {
        addedQuoteScrolled = scrolled;
    }

    @Override
    public void resubscribe() {
        // Setting suspended first makes unsubscribe skip the flush, and unsubscribe sets it back
        // to false before the scanner restarts and subscribe runs.
        suspended = true;
        unsubscribe();
        startScannerSubscription();
        subscribe();
    }

    public void reloadSubscriptions() {
        // The steps run in order: row diff, registration, the superclass subscription, the
        // watchlist subscription on the current page, and then the scanner. A scanner page gets a
        // new holder when none exists or its key differs from the page id, which also clears a
        // pending retry. Otherwise the existing holder refreshes.
        QuotePage currentPage = getHostFragment().getCurrentPage();
        getItems();
        subscribeRows2();
        if (shouldRegisterForEvents()) {
            SubscriptionTracker.setSubscription(this);
        }
        if (!isDisabled()) {
            super.subscribe();
        }
        if (isCurrentPage()) {
            subscribeCurrentWatchlist();
        }

        if (currentPage.isScanner()) {
            if (scannerSubscription == null || !StringUtils.areEqualStr(scannerSubscription.getKey(), currentPage.getId())) {
                scannerSubscription = new ScannerSubscriptionHolder(this);
                resubscribePending.set(false);
                notifyPageUpdate();
            } else {
                scannerSubscription.refresh();
            }
        } else {
            // On a non-scanner page an existing scanner holder is started, and nothing happens if
            // there is none.
            startScannerSubscription();
        }
        CommonUtils2.logWithFlag("QuotesSubscription  subscribed quotes", true);
    }

    public ExpandedRowSubscription getTabModel() {
        // The cast holds as long as createSubscription returns an ExpandedRowSubscription.
        return (ExpandedRowSubscription) getSubscription();
    }

    public boolean isDisabled() {
        // Always false here. Every enabled check in this class goes through this method.
        return false;
    }

    /**
     * Subscribes the rows that became visible or invisible and unsubscribes the rows that are gone.
     */
    public void subscribeRows2() {
        if (isDisabled()) {
            return;
        }

        List<Record> recordsToSubscribe = new ArrayList<>();
        // Snapshots of last pass. Each row found below is removed from them, so whatever is left
        // after the loop belongs to rows that are gone or could not be placed.
        List<QuotesTableRow> prevSubscribedVisibleRows = new ArrayList<>(subscribedVisibleRows);
        List<QuotesTableRow> prevSubscribedInvisibleRows = new ArrayList<>(subscribedInvisibleRows);
        subscribedVisibleRows.clear();
        subscribedInvisibleRows.clear();

        List<QuotesTableRow> newSubscribedVisibleRows = new ArrayList<>();
        List<QuotesTableRow> newSubscribedInvisibleRows = new ArrayList<>();
        // Iterates a copy, and a null list counts as empty.
        List<QuotesTableRow> allRows = (rows == null) ? new ArrayList<>() : new ArrayList<>(rows);
        final int allRowsSize = allRows.size();
        // Detailed logs need both logging and simulation mode.
        final boolean isLogEnabled = CommonUtils2.isLogEnabled() && SimulationFlag.isSimulationModeStatic();

        if (isLogEnabled) {
            CommonUtils2.logDebug("subscribeRows() ----- allRows.num=" + allRowsSize +
                    "; subscribedVisibleRows.num=" + prevSubscribedVisibleRows.size() +
                    "; subscribedInvisibleRows.num=" + prevSubscribedInvisibleRows.size());
        }
        for (int i = 0; i < allRowsSize; i++) {
            QuotesTableRow qRow = allRows.get(i);
            // Rows with no item or an unknown visibility are skipped. If they were subscribed
            // before, they stay in the snapshots and are unsubscribed below.
            if (qRow == null || qRow.getPersistentItem() == null) {
                continue;
            }

            Boolean nowVisible = qRow.getVisible();
            if (nowVisible == null) {
                continue;
            }

            // Each remove reports whether the row was subscribed in that state last pass.
            boolean preserveVisible = prevSubscribedVisibleRows.remove(qRow);
            boolean preserveInvisible = prevSubscribedInvisibleRows.remove(qRow);

            if (nowVisible) {
                // A newly visible row adds its record. If it was invisible before, the parent
                // state is restored and its sub-record is added too, so 2 records are sent for it.
                if (!preserveVisible) { // not subscribed as visible yet
                    qRow.applyExpanded(pageManager, true);
                    Record newVisibleRecord = qRow.getRecord();

                    recordsToSubscribe.add(newVisibleRecord);
                    newSubscribedVisibleRows.add(qRow);
                    if (preserveInvisible) {
                        qRow.applyRecordStateToParent(pageManager.getModel(), true);
                        recordsToSubscribe.add(newVisibleRecord.getOrCreateSubRecord());
                    }
                }
                subscribedVisibleRows.add(qRow);
            } else {
                // A newly invisible row adds its sub-record only when invisible rows are allowed.
                // If it was visible before, its main record is added as well.
                if (!preserveInvisible) {
                    Record newInvisibleRecord = qRow.getRecord();
                    if (allowInvisibleRows()) {
                        qRow.setExpandedAll(pageManager.getModel(), true);
                        recordsToSubscribe.add(newInvisibleRecord.getOrCreateSubRecord());
                        newSubscribedInvisibleRows.add(qRow);
                    }
                    if (preserveVisible) {
                        qRow.applyRecordStateOnly(pageManager, true);
                        recordsToSubscribe.add(newInvisibleRecord);
                        if (deselectOnRemove) {
                            newInvisibleRecord.resetState(false);
                        }
                    }
                }
                // The row is listed as invisible even when its sub-record was not subscribed, so
                // the next pass treats it as already invisible.
                subscribedInvisibleRows.add(qRow);
            }
        }

        if (isLogEnabled) {
            int prevVisSize = prevSubscribedVisibleRows.size();
            int prevInvSize = prevSubscribedInvisibleRows.size();
            CommonUtils2.logDebug(" subscribedVisibleRows.num=" + prevVisSize + "; subscribedInvisibleRows.num=" + prevInvSize);
            if (prevVisSize > 0) {
                CommonUtils2.logDebug("  subscribedVisibleRows=" + prevSubscribedVisibleRows);
            }
            if (prevInvSize > 0) {
                CommonUtils2.logDebug("  subscribedInvisibleRows=" + prevSubscribedInvisibleRows);
            }
        }

        // unsubscribes previous invisible and visible rows.
        collectUnsubscribed(recordsToSubscribe, prevSubscribedVisibleRows);
        // Leftover rows are unsubscribed, and their records join the same batch as the new
        // subscriptions.
        collectUnsubscribed(recordsToSubscribe, prevSubscribedInvisibleRows);

        int newVisSize = newSubscribedVisibleRows.size();
        int newInvSize = newSubscribedInvisibleRows.size();
        int recToSubSize = recordsToSubscribe.size();
        if (isLogEnabled) {
            CommonUtils2.logDebug("  newVisibleRows.num=" + newVisSize + "; newInvisibleRows.num=" + newInvSize + "; recordsToSubscribe.num=" + recToSubSize);
            if (newVisSize > 0) {
                CommonUtils2.logDebug("  newVisibleRows=" + newSubscribedVisibleRows);
            }
            if (newInvSize > 0) {
                CommonUtils2.logDebug("  newInvisibleRows=" + newSubscribedInvisibleRows);
            }
            if (recToSubSize > 0) {
                CommonUtils2.logDebug("   records[num=" + recToSubSize + "]=" + recordsToSubscribe);
            }
        }

        // One batch carries subscribe and unsubscribe records together. Nothing is sent when it is
        // empty.
        saveRecords(recordsToSubscribe);
    }

    public void syncScannerRows(final List<ComboContract> newContracts) {
        final QuotePage currentPage = getHostFragment().getCurrentPage();
        // True only if this call set the flag, and it also leaves the flag set.
        final boolean notifyPageUpdate = resubscribePending.compareAndSet(false, true);
        if (currentPage.isScanner()) {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The diff is worked out on the worker thread against the page's copy-on-write
                    // list, which can be iterated while the UI thread changes it. An incoming
                    // contract is added only when no stored item equals a QuotePersistentItem
                    // built from it.
                    final CopyOnWriteArrayList<QuotePersistentItem> internalContracts = currentPage.getRows();
                    final List<QuotePersistentItem> toRemove = BaseUIUtil.filterList(internalContracts, new RowFilter<QuotePersistentItem>() {
                        @Override
                        public boolean accept(QuotePersistentItem quotePersistentItem) {
                            return !newContracts.contains(quotePersistentItem.getConIdEx());
                        }
                    });

                    final List<ComboContract> toAdd = BaseUIUtil.filterList(newContracts, new RowFilter<ComboContract>() {
                        @Override
                        public boolean accept(ComboContract contract) {
                            return !internalContracts.contains(new QuotePersistentItem(contract));
                        }
                    });

                    CommonUtils2.logWithFlag(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s", toRemove.size(), toAdd.size(), newContracts), true);
                    // When nothing differs, the page is refreshed only if this call set
                    // resubscribePending.
                    if (CommonUtils2.isCollectionEmpty(toAdd) && CommonUtils2.isCollectionEmpty(toRemove)) {
                        if (notifyPageUpdate) {
                            BaseUIUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tryRefreshPage(QuotesSubscription.this);
                                }
                            });
                        }
                    } else {
                        BaseUIUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The stored page is changed and stored on the UI thread, and its
                                // pending mark is cleared. If the page cannot be refreshed because
                                // there is no adapter, loading is set instead.
                                if (!CommonUtils2.isCollectionEmpty(toRemove)) {
                                    currentPage.getRows().removeAll(toRemove);
                                }
                                for (ComboContract contract : toAdd) {
                                    QuotePersistentItem persistentItem = new QuotePersistentItem(contract);
                                    QuotesPageTracker.addQuote(currentPage, persistentItem);
                                }

                                getQuotesModel(QuotesSubscription.this).store();
                                currentPage.resetPending();
                                if (getPageManager(QuotesSubscription.this) != null) {
                                    getPageManager(QuotesSubscription.this).getAdapter();
                                }
                                if (!tryRefreshPage(QuotesSubscription.this)) {
                                    QuotesSubscription.this.setLoading(true);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Only scanner pages are synced. Other page types are logged and ignored.
            CommonUtils2.logDebug(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", currentPage.getPageType()));
        }
    }

    public TableStyle getRowsAdapter() {
        return rowsAdapter;
    }

    public void setRowsAdapter(TableStyle rowsAdapter) {
        this.rowsAdapter = rowsAdapter;
    }


    public void removeRows(List<QuotesTableRow> rowsToRemove) {
        // Returns at once on an empty list. Each removed row's main record is collected and sent
        // in one list, but only while the subscription is enabled.
        if (rowsToRemove.isEmpty()) {
            return;
        }

        List<Record> changed = new ArrayList<>();

        for (QuotesTableRow row : rowsToRemove) {
            if (!isDisabled()) {
                unsubscribeRow(row);
            }
            rows.remove(row);
            if (!isDisabled()) {
                updateSelectionFor(row);
            }
            changed.add(row.getRecord());
        }

        if (!isDisabled()) {
            Control.instance().sendRecordsList(changed);
        }
    }

    public final boolean isCurrentPage() {
        // True when the key that SubscriptionTracker holds as current equals this instance's key.
        return StringUtils.areEqual(SubscriptionTracker.getSubscriptionKey(), getSubscriptionKey());
    }

    @Override
    public boolean useStaleTimer() {
        return false;
    }

    public final Record unsubscribeRow(QuotesTableRow qRow) {
        // Returns the record to send for the row, or null if the row was not subscribed. A visible
        // row returns its main record. An invisible row returns its sub-record, or null when the
        // row has no record. If a row sat in both lists, the sub-record is returned.
        boolean removedVisible = subscribedVisibleRows.remove(qRow);
        Record unsubscribedRecord = null;
        if (removedVisible) {
            qRow.applyRecordStateOnly(pageManager, true);
            unsubscribedRecord = qRow.getRecord();
        }
        if (subscribedInvisibleRows.remove(qRow)) {
            qRow.applyRecordStateToParent(pageManager.getModel(), true);
            unsubscribedRecord = qRow.getRecord() != null ? qRow.getRecord().getOrCreateSubRecord() : null;
        }
        return unsubscribedRecord;
    }

    /** Unsubscribes every row subscribed now, before the screen shows another page. */
    public void unsubscribeRows() {
        List<Record> records = new ArrayList<>();
        // Copies are passed because unsubscribeRow removes from these same lists. Iterating them
        // directly would throw ConcurrentModificationException.
        collectUnsubscribed(records, new ArrayList<>(subscribedVisibleRows));
        collectUnsubscribed(records, new ArrayList<>(subscribedInvisibleRows));
        saveRecords(records);
    }

    public final void collectUnsubscribed(List<Record> recordsHolder, List<QuotesTableRow> rows) {
        // A null return, meaning the row was not subscribed, adds nothing to the batch.
        for (QuotesTableRow qRow : rows) {
            Record unsubscribedRecord = unsubscribeRow(qRow);
            if (unsubscribedRecord != null) {
                recordsHolder.add(unsubscribedRecord);
            }
        }
    }

    public boolean isWatchlistEditable() {
        // Editing is possible only on the current page, and only while storage allows it.
        return isCurrentPage() && WatchlistToCcpStorageMgr.canEditWatchlists();
    }

    public boolean isScannerEditable() {
        return isCurrentPage() && WatchlistToCcpStorageMgr.canEditScanners();
    }

    @Override
    public Subscription createSubscription() {
        return new ExpandedRowSubscription(this);
    }

    @Override
    public void onFragmentUnbound(final BaseFragmentHost host) {
        // The watchlist is unsubscribed from storage and the id is cancelled, then the adapter and
        // page manager are released before the superclass unbinds. rowsAdapter and pageManager
        // must not be null here.
        if (currentWatchlist != null) {
            WatchlistToCcpStorageMgr.unsubscribeWatchlist(currentWatchlist);
            currentWatchlist = null;
        }
        clearSubscriptionId();
        rowsAdapter.setFragment(null);
        pageManager.release();
        pageManager.setAdapter(null);
        quotesFragment = null;
        stopScannerSubscription();
        super.onFragmentUnbound(host);
    }

    @Override
    public void onFragmentBound(final BaseFragmentHost quotesFragment) {
        // The cast requires a BaseQuotesFragment. An adapter the page manager already has is kept.
        // The watchlist is subscribed before the superclass finishes binding.
        BaseQuotesFragment myFragment = (BaseQuotesFragment) quotesFragment;
        this.quotesFragment = myFragment;
        rowsAdapter.setFragment(myFragment);
        if (pageManager != null && pageManager.getAdapter() == null) {
            pageManager.setAdapter(myFragment.getAdapter());
        }
        subscribeCurrentWatchlist();
        super.onFragmentBound(myFragment);
    }

    public void onWatchlistChanged(QuotePage q) {
        selectPage(q);
    }

    /** The page now shown; a subscription that keeps state per page switches to it. */
    public void selectPage(QuotePage q) {
    }

    /** Whether this subscription serves the simplified watchlist (a list per page) rather than the table. */
    public boolean isSimplifiedWatchlist() {
        return false;
    }

    /** The tracker of the watchlist pages. */
    public QuotesPageTracker watchlistPageTracker() {
        return getPageTracker();
    }

    /** A long-press popup item was picked for the record of the page. */
    public void onPopupListItemClicked(Record r, String popupListItemId, QuotePage page) {
        handlePopupAction(r, popupListItemId, SimplifiedWatchlistScreenType.ATWS, page);
    }

    /** The record leaves the page; here it leaves the shown table. */
    public void removeRecord(Record r, QuotePage data) {
        removeRecordFromView(r, data);
    }

    public void handlePopupAction(Record r, String actionId, SimplifiedWatchlistScreenType screenType, QuotePage currentList) {
        final WatchlistLongPressPopupItem popupItem = WatchlistLongPressPopupItem.getById(actionId);
        // The allowed check uses the tracker's current page, while the add and remove actions use
        // currentList.
        final QuotePage page = getHostFragment().getCurrentPage();

        if (page != null && popupItem != null && popupItem.allowed(r, page, screenType)) {
            // The shared trade router gets the action first, and a handled action stops here.
            if (TradeActionRouter.INSTANCE.handleAction(actionId, r, (BaseActivity) getActivity3(), "Watchlist")) {
                return;
            }

            switch (popupItem) {
                case CREATE_ALERT:
                    BaseActivity baseActivity = (BaseActivity) getActivity3();
                    if (baseActivity != null) {
                        ContractDetailsActions.startPriceAlertForRecord(baseActivity, r, null);
                    }
                    break;
                case CHART:
                    BaseActivity fragmentActivity = (BaseActivity) getActivity3();
                    if (fragmentActivity != null) {
                        FullScreenChartActivity.launch(fragmentActivity, r);
                    }
                    break;
                case SWAP:
                    BaseQuotesFragment fragment = (BaseQuotesFragment) getFragmentHost();
                    if (fragment != null) {
                        fragment.openSwap(r);
                    }
                    break;
                case OPTION_CHAIN:
                    OptionsUtils.openOptionChain(r, getActivity3(), getLogger());
                    break;
                case CONNECTIONS:
                    openRelatedQuotes(r.getSymbol());
                    break;
                case ADD_TO_MORE_WATCHLISTS: {
                    Fragment toAddFragment = (BaseQuotesFragment) getFragmentHost();
                    if (toAddFragment != null) {
                        // Only the first item whose contract text equals the record's symbol is
                        // offered. If none matches, no sheet is shown.
                        List<QuotePersistentItem> itemList = new ArrayList<>();
                        CopyOnWriteArrayList<QuotePersistentItem> items = currentList.getRows();
                        for (int i = 0; i < items.size(); i++) {
                            QuotePersistentItem item = items.get(i);
                            if (item.getConIdExText().equals(r.getSymbol())) {
                                itemList.add(item);
                                break;
                            }
                        }
                        if (!itemList.isEmpty()) {
                            AddToWatchlistsBottomSheetDialogFragment.Companion.show(itemList, toAddFragment.getChildFragmentManager(),
                                    false, false, null, true, false, true);
                        }
                    }
                    break;
                }
                case REMOVE:
                    removeRecord(r, currentList);
                    break;
                default:
                    break;
            }
        }
    }

    public void removeRecordFromView(Record r, QuotePage data) {
        BaseQuotesFragment fragment = (BaseQuotesFragment) getFragmentHost();
        if (fragment != null) {
            PageSwiper.PageHolder holder = fragment.getTableHolder();
            // Acts only when the table shown holds the same page, compared by effective id. Every
            // row holding this exact record instance is removed through the adapter, and rows is
            // not changed here.
            if (holder != null && holder.getPageData().getEffectiveId().equals(data.getEffectiveId())) {
                QuotesAdapter adapter = (QuotesAdapter) holder.getData();
                List<QuotesTableRow> rowsToRemove = rows.stream().filter(quotesTableRow -> isSameRecord(r, quotesTableRow)).collect(Collectors.toList());
                rowsToRemove.forEach(adapter::removeRow);
            }
        }
    }

    public void reloadPages() {
        // Reloads and adds a default page when needed, without rebuilding the panel.
        reloadPagesInternal(true);
    }

    public void reloadPagesInternal(boolean addDefaultPageIfNeeded) {
        reloadPagesAndNotify(addDefaultPageIfNeeded, false);
    }

    public void reloadPagesAndNotify(boolean addDefaultPageIfNeeded, boolean async) {
        getLogger().debug(".reLoadPages(addDefPageIfNeeded=" + addDefaultPageIfNeeded + ")");
        // The tracker reloads and loading is set in every case. Only the async call with a
        // BaseQuotesFragment bound also rebuilds its pages on the UI thread.
        getHostFragment().reload(addDefaultPageIfNeeded);
        setLoading(true);
        BaseFragmentHost fragment = getFragmentHost();
        if (async && fragment instanceof BaseQuotesFragment) {
            BaseQuotesFragment quotesFragment = (BaseQuotesFragment)fragment;
            BaseUIUtil.runOnUiThread(() -> hideFragmentPanel(quotesFragment));
        }
    }

    @Override
    public String getSubscriptionName() {
        return "QuotesSubscription";
    }

    public QuotesPageTracker createQuotesModel(String pageId) {
        // Overridable factory that the constructor calls.
        return new QuotesPageTracker(pageId);
    }

    public final void openRelatedQuotes(String recordName) {
        // Does nothing without a host. The cast requires the hosted fragment to be a
        // QuotesFragment, and the related tab's code is passed as text.
        BaseFragmentHost fragmentHost = getFragmentHost();
        if (fragmentHost == null) {
            return;
        }
        ((QuotesFragment) fragmentHost.getFragment4()).selectWatchlistById(recordName, String.valueOf(ContractDetails4TabDescriptor.related.code()));
    }

    public void openRecordEditor(FragmentActivity fragmentActivity, Record r, Runnable runnable) {
        // Builds the request from the record's conidExchange and security type, and passes the
        // runnable on to ContractOpener.
        new ContractOpener().openRequestThen(new StateBoundSubscription.ProgressState(), fragmentActivity, new QuotePersistentItem.Builder(new ComboContract(r.conidExchange())).setSecType(r.getSecType()), runnable);
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public final void startScannerSubscription() {
        // Does nothing until reloadSubscriptions has created a scanner holder.
        if (scannerSubscription != null) {
            scannerSubscription.start();
        }
    }
}
