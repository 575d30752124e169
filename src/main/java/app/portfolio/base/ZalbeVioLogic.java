/*
 * Drives a portfolio table from a ZalbeVio subscription taken from Control for the selected
 * account, with the RowPresenter host building rows and running posted work. subscribeDataAsync
 * posts subscribeData, which registers portfolioListener. Its callbacks act only while their
 * ZalbeVio is still the current one, so events from a replaced subscription are dropped. A full
 * snapshot in applyPortfolio rebuilds all rows and sets dataLoaded; only after that are inserts,
 * replacements, removals and batch changes applied in place. Each change ends in
 * onPortfolioUpdated so sparklines and logos follow the rows, and clearData tears the subscription
 * down through unsubscribePortfolio.
 */
package app.portfolio.base;

import account.Account;
import account.AccountFilter;

import amc.table.ListState;

import android.widget.Toast;

import app.impact.icons.FlagSet;
import app.logging.StringUtils;
import app.partition.portfolio.CymeRexLogic;
import app.rows.PortfolioRow;
import app.rows.RowPresenter;
import app.model.ItemList;

import atws.shared.app.BaseClient;
import atws.shared.app.FeatureAvailability;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.ThemeUtils;

import com.connection.fix.FixUtils;

import control.Control;

import java.util.Collection;

import portfolio.Partition;
import portfolio.Position;

import zalbevio.PortfolioHolder;
import zalbevio.PortfolioListener;
import zalbevio.PortfolioListenerAdapter;
import zalbevio.PortfolioSelection;
import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;

/**
 * Binds a ZalbeVio subscription to a table. The logic counts as active only while an account is
 * subscribed.
 */
public class ZalbeVioLogic extends AbstractPortfolioLogic {
    /**
     * Account of the current subscription; non-null exactly while isActive is true, set by
     * subscribeData and nulled by unsubscribePortfolio.
     */
    public Account account = null;
    public final BaseTableModel table;
    public final RowPresenter uiHost;
    /**
     * True once a full snapshot has been applied; incremental callbacks and notifyPositionChanged
     * do nothing while it is false.
     */
    public boolean dataLoaded;
    /**
     * Number of rows in the viewport; sent on subscribe and used to compute viewportEnd and the
     * frame checked in applyPortfolio.
     */
    public final int viewportHeight;
    public final Integer minRows;
    public final Integer maxRows;
    /**
     * Title key of the row to select; cleared when a snapshot lacks it or when its row is removed.
     */
    public String scrollSymbol;
    /**
     * Symbol from a scrollTo made before data loaded; applyPortfolio searches it at its end, and
     * only the last such symbol is kept.
     */
    public String pendingSearch;
    /**
     * Search hit the table could not scroll to yet; the next forceViewportMove uses it and clears
     * it.
     */
    public Integer pendingScrollPosition;
    /**
     * True while applyPortfolio rebuilds rows; non-forced setViewportPosition calls are dropped
     * during that time.
     */
    public boolean isProcessing;
    public ZalbeVioType portfolioType;
    /**
     * Sort and filter options sent with each subscribe; updateOptions changes them and asks the
     * portfolio to re-sort.
     */
    public PortfolioSorting sortOrder;
    public boolean filterEmpty;
    public boolean includeSubAccounts;
    /**
     * Current subscription; null while inactive, so posted callbacks compare their ZalbeVio to it
     * and skip when they differ.
     */
    public ZalbeVio portfolio = null;
    /**
     * onPortfolioCollapsed and onPortfolioSort act at once, and onPortfolio makes its partition
     * request before posting; the other non-empty callbacks post or postDeferred their work to the
     * host.
     */
    public final PortfolioListener portfolioListener = new PortfolioListenerAdapter() {
        @Override
        public void onPortfolio(final ZalbeVio p, final Position[] positions, final int positionToScroll, boolean full) {
            // On a full snapshot, the first root partition from the portfolio settings is asked to
            // toggle visibility with the partition filter key before the rows are posted.
            if (full) {
                Partition lastPartition = ZalbeVioLogic.this.getAppController().getPortfolioSettings().getFirstRoot();
                if (lastPartition != null) {
                    p.requestVisibilityToggle(lastPartition.getId(), CymeRexLogic.buildPartitionFilterKey());
                }
            }
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    // An unsubscribe between posting and running nulls or replaces portfolio, and
                    // then these rows are discarded.
                    if (p == ZalbeVioLogic.this.portfolio) {
                        ZalbeVioLogic.this.applyPortfolio(positions, positionToScroll);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPortfolio";
                }
            });
        }

        @Override
        public void fullSynch() {
        }

        @Override
        public void onPortfolioCollapsed(ZalbeVio p, Partition partition) {
            ZalbeVioLogic.this.uiHost.clearSelection();
        }

        @Override
        public void onPortfolioSort(ZalbeVio p) {
            // Cleared here without posting; the field is volatile so readers on other threads see
            // the change.
            ZalbeVioLogic.this.sortRequested = false;
            ZalbeVioLogic.this.uiHost.onSorted();
        }

        @Override
        public void onPartitionChanged(ZalbeVio p, Partition partition) {
        }

        @Override
        public void onPositionAdded(final ZalbeVio p, final Position position, final int index) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    // Inserts are dropped until the first snapshot has been applied.
                    if (p == ZalbeVioLogic.this.portfolio && ZalbeVioLogic.this.dataLoaded) {
                        ZalbeVioLogic.this.insertPosition(position, index);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPositionAdded index" + index;
                }
            });
        }

        @Override
        public void onPositionChanged(final ZalbeVio p, final Position position, final int index) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    if (p == ZalbeVioLogic.this.portfolio && ZalbeVioLogic.this.dataLoaded) {
                        ZalbeVioLogic.this.replacePosition(position, index);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPositionChanged index" + index;
                }
            });
        }

        @Override
        public void onPositionRemoved(final ZalbeVio p, final int i) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    if (p == ZalbeVioLogic.this.portfolio && ZalbeVioLogic.this.dataLoaded) {
                        // State is set before the removal, so a size of one means the table is
                        // about to become empty.
                        ZalbeVioLogic.this.table.setListState(ZalbeVioLogic.this.table.getRows().size() == 1 ? ListState.EMPTY : ListState.LOADED, null);
                        // If the removed row is the one selected through scrollSymbol, the
                        // selection is cleared with it.
                        if (StringUtils.isNotEmpty(ZalbeVioLogic.this.scrollSymbol) && StringUtils.areEqual(((PortfolioRow) ZalbeVioLogic.this.table.getRows().getItemAt(i)).getTitleKey(), ZalbeVioLogic.this.scrollSymbol)) {
                            ZalbeVioLogic.this.scrollSymbol = null;
                            ZalbeVioLogic.this.uiHost.clearSelection();
                        }
                        ZalbeVioLogic.this.table.removeRow(i);
                        // Refreshes sparklines and logos from the portfolio's new position list.
                        ZalbeVioLogic.this.onPortfolioUpdated(ZalbeVioLogic.this.portfolio);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPositionRemoved";
                }
            });
        }

        @Override
        public void symbolSearch(final ZalbeVio p, final Integer positionFound) {
            if (positionFound != null) {
                // A null search result does nothing; a hit is handled later through postDeferred.
                ZalbeVioLogic.this.uiHost.postDeferred(new Runnable() {
                    @Override
                    public void run() {
                        if (p == ZalbeVioLogic.this.portfolio) {
                            int foundPosition = CommonUtils2.toInt(positionFound, 0);
                            ZalbeVioLogic.this.table.setScrollPosition(foundPosition);
                            TableCallbacks cb = ZalbeVioLogic.this.table.getCallbacks();
                            if (cb != null) {
                                // If the table cannot scroll there yet, the index waits in
                                // pendingScrollPosition for forceViewportMove; with no callbacks,
                                // only the table's scroll position is set.
                                if (cb.canScrollTo(foundPosition)) {
                                    cb.scrollToPosition(foundPosition);
                                } else {
                                    ZalbeVioLogic.this.pendingScrollPosition = Integer.valueOf(foundPosition);
                                }
                            }
                        }
                    }

                    @Override
                    public String toString() {
                        return "ZalbeVioBaseLogic.symbolSearch";
                    }
                });
            }
        }

        @Override
        public void fail(final String message, final boolean show) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    // A shown failure becomes a short toast (duration 0 is Toast.LENGTH_SHORT) and
                    // leaves the list state unchanged; any other failure puts the list in ERROR
                    // with the message.
                    if (show) {
                        TableCallbacks cb = ZalbeVioLogic.this.table.getCallbacks();
                        if (cb != null) {
                            Toast.makeText(cb.getActivity(), message, 0).show();
                        } else {
                            CommonUtils2.error("IntZalbeVioListener.fail() can't show the toast. Adapter is missing");
                        }
                        return;
                    }
                    ZalbeVioLogic.this.table.setListState(ListState.ERROR, message);
                    ZalbeVioLogic.this.table.notifyDataSetChanged();
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPositionfail";
                }
            });
        }

        @Override
        public void forceViewportMove(final boolean top) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    ZalbeVioLogic.this.uiHost.onForceViewportMove(top);
                    // A search hit that could not be reached earlier is applied after the host
                    // moves the viewport, and is dropped even when there are no callbacks.
                    if (ZalbeVioLogic.this.pendingScrollPosition != null) {
                        TableCallbacks cb = ZalbeVioLogic.this.table.getCallbacks();
                        if (cb != null) {
                            cb.scrollToPosition(ZalbeVioLogic.this.pendingScrollPosition.intValue());
                        }
                        ZalbeVioLogic.this.pendingScrollPosition = null;
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.forceViewportMove";
                }
            });
        }

        @Override
        public void onPositionsChanged(final ZalbeVio p, final PortfolioSelection positions) {
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    if (p == ZalbeVioLogic.this.portfolio && ZalbeVioLogic.this.dataLoaded) {
                        ZalbeVioLogic.this.applyPositionChanges(positions);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.onPositionsChanged";
                }
            });
        }
    };
    /**
     * Resubscribes from the top of the list when another account is selected.
     */
    public final AccountFilter accountListener = new AccountFilter() {
        @Override
        public void accountSelected(Account acc) {
            if (CommonUtils2.isDebug()) {
                CommonUtils2.debug("Portfolio: accountChangeEvent. New account is: " + acc);
            }
            ZalbeVioLogic.this.uiHost.post(new Runnable() {
                @Override
                public void run() {
                    // false keeps this account listener registered, and the new subscribe also
                    // passes false so it is not added a second time. Without table callbacks
                    // nothing is resubscribed, and the logic stays inactive.
                    ZalbeVioLogic.this.unsubscribePortfolio(false);
                    if (ZalbeVioLogic.this.table.getCallbacks() != null) {
                        ZalbeVioLogic.this.viewportPosition = 0;
                        ZalbeVioLogic.this.subscribeDataAsync(false);
                    }
                }

                @Override
                public String toString() {
                    return "ZalbeVioBaseLogic.accountSelected";
                }
            });
        }
    };

    /**
     * The superclass field initializer has already built the columns when this body runs; the
     * table is taken from uiHost once and kept.
     */
    public ZalbeVioLogic(RowPresenter uiHost, ZalbeVioType portfolioType, PortfolioSorting sortOrder, boolean filterEmpty, boolean includeSubAccounts, int viewportHeight, int viewportPosition, Integer maxRows, Integer minRows) {
        this.uiHost = uiHost;
        this.table = uiHost.getTable();
        this.dataLoaded = false;
        this.portfolioType = portfolioType;
        this.sortOrder = sortOrder;
        this.filterEmpty = filterEmpty;
        this.includeSubAccounts = includeSubAccounts;
        this.viewportPosition = viewportPosition;
        // Inclusive end: position 10 with height 20 gives 29.
        this.viewportEnd = (viewportPosition + viewportHeight) - 1;
        this.minRows = minRows;
        this.maxRows = maxRows;
        this.viewportHeight = viewportHeight;
    }

    public void setScrollSymbol(String symbol) {
        this.scrollSymbol = symbol;
    }

    /**
     * Ignored while inactive. A new type tears down the subscription, account listener included;
     * resubscribe then registers the listener again and subscribes from row 0. subscribeData may
     * still replace a regular type with the client's default.
     */
    public void setPortfolioType(ZalbeVioType portfolioType) {
        if (!isActive()) {
            return;
        }
        if (portfolioType != this.portfolioType) {
            clearData();
            this.portfolioType = portfolioType;
            this.viewportPosition = 0;
            resubscribe();
        }
    }

    /**
     * Applies a batch: for each slot, conidAt gives the row index for contractAt. Indexes outside
     * the table are skipped, but every conid in the selection is still passed to
     * notifyRowsChanged.
     */
    public final void applyPositionChanges(PortfolioSelection ps) {
        int updatesCount = ps.conidCount();
        ItemList table = this.table.getRows();
        for (int idx = 0; idx < updatesCount; idx++) {
            Position position = ps.contractAt(idx);
            int positionIndex = ps.conidAt(idx);
            if (positionIndex >= 0 && positionIndex < table.size()) {
                ((PortfolioRow) table.getItemAt(positionIndex)).setPortfolioItem(position);
            }
        }
        this.table.notifyRowsChanged(ps.getConids());
        onPortfolioUpdated(this.portfolio);
    }

    /**
     * Full rebuild from a snapshot; it marks data as loaded first, so a pending scrollTo replayed
     * at the end can search.
     */
    public final void applyPortfolio(Position[] positions, int positionToScroll) {
        this.isProcessing = true;
        this.dataLoaded = true;
        this.table.clear();
        int count = positions.length;
        ItemList rows = new ItemList(count);
        int selectedIndex = -1;
        String selectedKey = null;
        for (int idx = 0; idx < count; idx++) {
            PortfolioRow row = this.uiHost.createRow(positions[idx]);
            rows.add(row);
            // Only the first row whose title key equals scrollSymbol is checked and later
            // selected.
            if (this.scrollSymbol != null && selectedKey == null && StringUtils.areEqual(row.getTitleKey(), this.scrollSymbol)) {
                row.setChecked(true);
                selectedKey = row.getTitleKey();
                selectedIndex = idx;
            }
        }
        this.table.setListState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
        this.table.setRows(rows);
        // Reconciles the server's scroll position with the last requested one: if the requested
        // index is after the returned start and within one viewport height of it, the requested
        // index wins. Example: requested 25, returned 20, height 10 gives frame 20..30, so 25 is
        // used; a request of 35 keeps 20.
        if (positionToScroll != this.lastRequestedViewportPosition) {
            int m_viewportFrameEnd = positionToScroll + this.viewportHeight;
            int m_viewportFrameBegin = positionToScroll;
            CommonUtils2.logWithFlag("iserver returns different viewportPosition=" + positionToScroll + " than requested m_lastRequestedViewportPosition=" + this.lastRequestedViewportPosition, true);
            CommonUtils2.logWithFlag(" m_viewportPosition=" + this.viewportPosition + "; m_viewportEndPosition=" + this.viewportEnd + "; m_viewportHeight=" + this.viewportHeight, true);
            if (m_viewportFrameBegin < this.lastRequestedViewportPosition && this.lastRequestedViewportPosition <= m_viewportFrameEnd) {
                CommonUtils2.logWithFlag("m_lastRequestedViewportPosition=" + this.lastRequestedViewportPosition + " is inside of returned by iserver positions frame [" + m_viewportFrameBegin + "..." + m_viewportFrameEnd + "] - scroll to requested position", true);
                positionToScroll = this.lastRequestedViewportPosition;
            }
        }
        CommonUtils2.logWithFlag("processPortfolioInUI positionToScroll=" + positionToScroll, true);
        this.table.setScrollPosition(positionToScroll);
        // A scrollSymbol missing from the snapshot is dropped along with the selection.
        if (StringUtils.isNotEmpty(this.scrollSymbol)) {
            if (selectedKey == null) {
                this.scrollSymbol = null;
                this.uiHost.clearSelection();
            } else {
                this.uiHost.selectRow(selectedKey, selectedIndex);
            }
        }
        this.table.refresh();
        this.isProcessing = false;
        // Replayed after isProcessing is cleared; while the logic is active, scrollTo now searches
        // at once because data is loaded.
        if (this.pendingSearch != null) {
            scrollTo(this.pendingSearch);
        }
        this.uiHost.onPortfolioApplied();
        onPortfolioUpdated(this.portfolio);
    }

    public final void insertPosition(Position positionToInsert, int positionIndex) {
        ItemList table = this.table.getRows();
        // An index equal to the size appends. Out-of-range indexes insert nothing, but sparklines
        // and logos are still refreshed.
        if (positionIndex >= 0 && positionIndex <= table.size()) {
            table.insertElementAt(this.uiHost.createRow(positionToInsert), positionIndex);
            // After an insert the size is at least one, so this always sets LOADED.
            this.table.setListState(table.size() == 0 ? ListState.EMPTY : ListState.LOADED, null);
            this.table.notifyDataSetChanged();
        }
        onPortfolioUpdated(this.portfolio);
    }

    public final void replacePosition(Position positionToReplace, int replaceIndex) {
        ItemList table = this.table.getRows();
        // notifyPositionChanged passes only indexes found in the portfolio's storage entries.
        if (replaceIndex < table.size()) {
            ((PortfolioRow) table.getItemAt(replaceIndex)).setPortfolioItem(positionToReplace);
            this.table.notifyRowChanged(replaceIndex);
        }
        onPortfolioUpdated(this.portfolio);
    }

    /**
     * Full teardown and resubscribe; viewportUp restarts at row 0, otherwise the current viewport
     * position is requested again.
     */
    public void reloadPortfolio(boolean viewportUp) {
        clearData();
        if (viewportUp) {
            this.viewportPosition = 0;
        }
        resubscribe();
    }

    /**
     * Searches from the current viewport position once data is loaded; otherwise the symbol waits
     * in pendingSearch for applyPortfolio.
     */
    public void scrollTo(String symbol) {
        if (isActive() && isDataLoaded()) {
            this.portfolio.search(this.viewportPosition, symbol);
            this.pendingSearch = null;
            return;
        }
        this.pendingSearch = symbol;
    }

    public boolean isDataLoaded() {
        return this.dataLoaded;
    }

    /** A new sort was asked of the portfolio and its sorted rows have not come yet. */
    public volatile boolean sortRequested;

    public boolean isSortRequested() {
        return sortRequested;
    }

    /**
     * Ignored while inactive, and when nothing changed unless forceReload is set. Otherwise the
     * viewport restarts at 0, sortRequested stays true until onPortfolioSort, and the table is
     * cleared into LOADING.
     */
    public void updateOptions(PortfolioSorting sortOrder, boolean filterEmpty, boolean includeSubAccounts, boolean forceReload) {
        if (!isActive()) {
            return;
        }
        if (!forceReload && sortOrder == this.sortOrder && this.filterEmpty == filterEmpty && this.includeSubAccounts == includeSubAccounts) {
            return;
        }
        this.filterEmpty = filterEmpty;
        this.sortOrder = sortOrder;
        this.includeSubAccounts = includeSubAccounts;
        this.dataLoaded = false;
        this.viewportPosition = 0;
        this.lastRequestedViewportPosition = 0;
        this.sortRequested = true;
        this.portfolio.sort(sortOrder, filterEmpty, includeSubAccounts);
        showLoadingState();
    }

    /**
     * Passes true so subscribeData registers again the account listener that clearData removed.
     */
    public void resubscribe() {
        subscribeDataAsync(true);
    }

    public void subscribeDataAsync(final boolean fromAccountListener) {
        this.uiHost.post(new Runnable() {
            @Override
            public void run() {
                ZalbeVioLogic.this.subscribeData(fromAccountListener);
            }

            @Override
            public String toString() {
                return "ZalbeVioBaseLogic.subscribeData";
            }
        });
    }

    /**
     * Runs on the host through subscribeDataAsync. With no selected account it leaves the table
     * loading and the logic inactive.
     */
    private void subscribeData(boolean fromAccountListener) {
        showLoadingState();
        this.dataLoaded = false;
        this.account = getAppController().getSelectedAccount();
        if (this.account == null) {
            CommonUtils2.logWithFlag("subscribeDataUI ignored - no account (unsubscribed).", true);
            return;
        }
        // Only callers passing true register the account listener; the listener's own resubscribe
        // passes false.
        if (fromAccountListener) {
            getAppController().addAccountListener(this.accountListener);
        }
        // Without full portfolio permission, the snapshot key, theme id and DFLT restrict filter
        // are all sent as null.
        boolean full = Control.getInstance().getAuthStore().isFullPortfolioAllowed();
        if (this.portfolioType.isRegularPortfolio()) {
            this.portfolioType = BaseClient.getPortfolioType();
        }
        this.portfolio = getAppController().getPortfolio(this.account, this.portfolioType);
        this.portfolio.addListener(this.portfolioListener);
        String columnsKey = getColumnsKey();
        Boolean partitioned = getStoredFlag();
        String snapshotId = full ? CymeRexLogic.buildSnapshotKey() : null;
        Integer themeId = full ? Integer.valueOf(ThemeUtils.getThemeType(this.table.getContext()).getIdForPortfolio()) : null;
        String key = full ? "DFLT" : null;
        // Recorded so applyPortfolio can compare the server's returned position to it.
        this.lastRequestedViewportPosition = this.viewportPosition;
        subscribePortfolio(this.portfolio, getColumns(), this.viewportHeight, this.viewportPosition, this.sortOrder, Boolean.valueOf(this.filterEmpty), Boolean.valueOf(this.includeSubAccounts), this.maxRows, this.minRows, snapshotId, null, key, themeId, columnsKey, partitioned);
        if (CommonUtils2.isDebug()) {
            CommonUtils2.debug("ZalbeVio: Subscribed for portfolio. Account is " + this.account);
        }
    }

    /**
     * clearAccount also stops listening for account changes. The portfolio listener is removed
     * only while a subscription exists, but the table is always cleared.
     */
    public void unsubscribePortfolio(boolean clearAccount) {
        if (clearAccount) {
            getAppController().removeAccountListener(this.accountListener);
        }
        if (this.account != null) {
            this.portfolio.removeListener(this.portfolioListener);
            if (CommonUtils2.isDebug()) {
                CommonUtils2.debug("ZalbeVio: unsubscribed from portfolio.");
            }
            this.account = null;
            this.portfolio = null;
        }
        resetLoadedState();
    }

    private void showLoadingState() {
        this.table.setListState(ListState.LOADING, null);
        resetLoadedState();
    }

    public final void resetLoadedState() {
        this.table.clear();
        this.dataLoaded = false;
    }

    /**
     * Ignored while inactive; without force, also ignored when the position is unchanged or a
     * snapshot is being applied. lastRequestedViewportPosition is not touched here.
     */
    public void setViewportPosition(int position, boolean force) {
        if (!isActive()) {
            return;
        }
        if (!force && (position == this.viewportPosition || this.isProcessing)) {
            return;
        }
        this.viewportPosition = position;
        this.viewportEnd = (this.viewportHeight + this.viewportPosition) - 1;
        this.portfolio.requestMoveViewport2(position, force);
    }

    /**
     * Layout fields that createColumns adds to the column set.
     */
    @Override
    public Collection getPositions() {
        return LayoutManager.getInstance().getFields();
    }

    /**
     * Posted. Once data is loaded, it finds the holder's index among the portfolio's storage
     * entries and replaces that row, or logs a warning when the holder is gone.
     */
    @Override
    public void notifyPositionChanged(final PortfolioHolder holder) {
        this.uiHost.post(new Runnable() {
            @Override
            public void run() {
                if (ZalbeVioLogic.this.dataLoaded) {
                    int idx = ZalbeVioLogic.this.portfolio.getStorageEntries().indexOf(holder);
                    if (idx >= 0) {
                        ZalbeVioLogic.this.replacePosition(holder.getMerged(), idx);
                    } else {
                        CommonUtils2.logWarning("notifyPositionChanged ignored: position not found in portfolio: conid=" + holder.count() + ", symbol=" + holder.getName() + "; " + holder);
                    }
                }
            }

            @Override
            public String toString() {
                return "ZalbeVioBaseLogic.notifyPositionChanged symbol=" + holder.getName();
            }
        });
    }

    /**
     * Column changes resubscribe at the current viewport position.
     */
    @Override
    public void onColumnsChanged() {
        reloadPortfolio(false);
    }

    @Override
    public boolean isActive() {
        return this.account != null;
    }

    public Control getAppController() {
        return Control.getInstance();
    }

    /**
     * Sparklines are detached first, while positionListeners still holds them; then the
     * subscription and the account listener are dropped.
     */
    @Override
    public void clearData() {
        super.clearData();
        unsubscribePortfolio(true);
    }

    /**
     * Forwards to ZalbeVio.subscribe with null in its fourth slot and with partitioned placed
     * before the columns query string.
     */
    public static void subscribePortfolio(ZalbeVio portfolio, FlagSet flagSet, int viewportHeight, int viewportPosition, PortfolioSorting sortOrder, Boolean filterEmpty, Boolean includeSubAccounts, Integer maxRows, Integer minRows, String snapshotId, String userTagsSetId, String restrictFilter, Integer themeId, String selectedColumnsQueryString, Boolean partitioned) {
        portfolio.subscribe(flagSet, viewportHeight, viewportPosition, null, sortOrder, filterEmpty, includeSubAccounts, maxRows, minRows, snapshotId, userTagsSetId, restrictFilter, themeId, partitioned, selectedColumnsQueryString);
    }

    public Boolean getStoredFlag() {
        return ConfigStorage.instance.isPartitioned();
    }

    /**
     * Adds C in client mode. Each append helper writes FixUtils.SEPARATOR only after existing
     * text, so a key never starts with a separator.
     */
    public static void appendClientCode(StringBuilder stringBuilder) {
        PersistentSettings settings = UserPersistentStorage.getCurrentSettings();
        if (settings != null && settings.isClientModeEnabled()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(FixUtils.SEPARATOR);
            }
            stringBuilder.append("C");
        }
    }

    /**
     * Adds M when physical delivery is allowed.
     */
    public static void appendMarginCode(StringBuilder stringBuilder) {
        if (Control.getInstance().getAuthStore().isPhysicalDeliveryAllowed()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(FixUtils.SEPARATOR);
            }
            stringBuilder.append("M");
        }
    }

    /**
     * Needs current settings; writes z=1 when the zero flag is enabled or the feature is
     * available, otherwise z=0.
     */
    public static void appendZeroCode(StringBuilder stringBuilder) {
        if (UserPersistentStorage.getCurrentSettings() != null) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(FixUtils.SEPARATOR);
            }
            stringBuilder.append(ConfigStorage.instance.isZeroFlagEnabled() || FeatureAvailability.INSTANCE.isAvailable() ? "z=1" : "z=0");
        }
    }

    /**
     * Adds FX when forex is available; appendColumnCodes in the base class does not call it.
     */
    public static void appendFxCode(StringBuilder stringBuilder) {
        if (BaseClient.isForexAvailable()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(FixUtils.SEPARATOR);
            }
            stringBuilder.append("FX");
        }
    }
}
