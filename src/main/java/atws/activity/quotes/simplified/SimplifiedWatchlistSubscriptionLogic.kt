/*
 * Keeps the view state of one simplified watchlist page in a StateFlow, built from the page's
 * quote items and from live market data records. rebuildRows turns the page's items into
 * WatchlistRow objects, reusing old ones by id, and sorts them. buildItems then maps the rows to
 * list items and refills the index/record maps that the ViewPortTracker reads for its
 * subscriptions. Record updates arrive through notifyChanged and are applied to the matching row
 * by updateRow. A new list is then published after a 75 ms debounce, and a 1500 ms delayed
 * runnable re-applies the active sort. startSubscription must run before metric changes are
 * followed or delayed sorts take effect. freeze and unfreeze start and stop the viewport tracker,
 * and the chosen sort is shared per page through SortDataCache.
 */
package atws.activity.quotes.simplified

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.base.RequestCodeHost
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.activity.quotes.longpresspopup.WatchlistLongPressPopupItem
import atws.activity.quotes.longpresspopup.WatchlistPopupItemsProvider
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.quotes.simplified.AddInstrumentRow
import atws.shared.activity.quotes.simplified.ContractClarificationRow as ClarificationItem
import atws.shared.activity.quotes.simplified.GFISRow as GfisRow
import atws.shared.activity.quotes.simplified.GFISRowWithBrandLabel as GfisWithBrandLabelRow
import atws.shared.activity.quotes.simplified.ISimplifiedWatchlistItem
import atws.shared.activity.quotes.simplified.SimplifiedWatchlistRowData
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoRequester
import atws.shared.persistent.ConfigStorage
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import contract.clarification.ClarificationCache
import contract.clarification.ClarificationResult
import app.contracts.ComboContract
import app.contracts.ContractOpener
import app.contracts.SecurityType
import control.AppType
import control.Control
import control.FixTagChangesSet
import control.Record
import control.TradeAction
import crypto.ContractClarificationOrigin
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import app.quote.QuotePersistentItem
import app.quotes2.QuotePage
import app.quotes2.QuotePageRules
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import utils.FeaturesHelper
import utils.NumberUtils
import utils.addToSet
import utils.nullsLastComparator
import utils.removeFromSet
import viewport.DefaultViewPortDataHolder
import viewport.ViewPortAware
import viewport.ViewPortTracker

/**
 * Serves as adapter row listener, viewport data provider and listener, and logo listener for one
 * quote page. Record changes, the delayed sort and the metric collector are all routed onto the
 * main thread before they touch rows or state.
 */
class SimplifiedWatchlistSubscriptionLogic(
    quotePage: QuotePage,
    private val viewPortDataHolder: ViewPortAware = DefaultViewPortDataHolder(),
    private val subscription: StateBoundSubscription,
    private val simplifiedWatchlistContainer: SimplifiedQuotesCallbacks,
    val screenType: SimplifiedWatchlistScreenType

) : SimplifiedWatchlistAdapter.RowActionListener, ViewPortTracker.DataProvider, ViewPortTracker.ViewPortListener,
    ViewPortAware by viewPortDataHolder,
    SimplifiedWatchlistAdapter.RowDataProvider, CompanyLogoRequester.LogoListener {

    /**
     * A fresh random value for every instance, even when two instances serve the same page.
     */
    val uniqueId = UUID.randomUUID().toString()

    /**
     * The add and edit flags are taken from QuotePageRules when the object is built and are
     * refreshed on every rebuildRows. The empty list is replaced at once by the rebuildRows call
     * in init.
     */
    private val _quoteState = MutableStateFlow(
        SimplifiedWatchlistViewState(
            list = emptyList(),
            metricType = simplifiedWatchlistContainer.quoteModel.selectedMetric,
            isEmpty = true,
            isAddContractButtonVisible = QuotePageRules.canAddQuote(quotePage),
            isEditButtonAllowed = QuotePageRules.canEditQuote(quotePage),
            needsSortingArrow = false,
            showAscendingSortingArrow = false,
            isSortingArrowForMetricColumn = false,
            scrollToTopEvent = null,
            scrollToPositionEvent = null,
            addContractRowClickedEvent = null,
            showUndoSwipeToDeleteSnackbarEvent = null,
        )
    )

    /**
     * state is a one-off read of the current value, while stateFlow lets the UI collect every new
     * value.
     */
    val state: SimplifiedWatchlistViewState get() = _quoteState.value
    val stateFlow: StateFlow<SimplifiedWatchlistViewState>
        get() = _quoteState

    var quotePage: QuotePage = quotePage
        private set

    /**
     * Main.immediate runs the metric collector on the main thread, with no extra dispatch when the
     * caller is already there.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private var job: Job? = null

    private val logoRequester = CompanyLogoRequester(this)

    private val clarificationWaiters = mutableMapOf<String, MutableSet<String>>() // clarificationId -> watchlist item ids
    /**
     * A result adds a clarification row only if its key is not blank, no row for that type is
     * shown yet, and some watchlist row still waits for it. Results that arrive after all waiting
     * rows were removed are therefore dropped. The list is rebuilt without touching the record
     * maps, because rows have not moved.
     */
    private val clarificationWaiter = object : ClarificationCache.ClarificationWaiter() {
        override fun onResult(clarificationType: String, key: ClarificationResult?, cached: Boolean) {
            if (!key?.key.isNullOrBlank() && !clarificationItems.containsKey(clarificationType) && clarificationWaiters.containsKey(
                    clarificationType
                )
            ) {
                clarificationItems[clarificationType] = ClarificationItem(clarificationType, key?.key ?: "")
                _quoteState.value = _quoteState.value.copy(list = buildItems(updateRecordMap = false))
            }
        }
    }

    /**
     * Mutable holder for one shown contract. The four string fields keep the last non-empty value
     * that updateRow saw, and the metric sort types parse them as numbers.
     */
    class WatchlistRow(
        var contractRow: SimplifiedWatchlistRowData,
        val quotePersistentItem: QuotePersistentItem,
        var lastPrice: String?,
        var marketCap: String?,
        var changePercent: String?,
        var changePrice: String?,
    )

    /**
     * index is the position in the page's quote items at the time of the swipe, not the position
     * in the adapter. restoreRemovedItem uses it to put the contract back.
     */
    class PendingRemoval(val index: Int, val conIdEx: String)

    /**
     * The order of this list is the display order. rebuildRows replaces it whole, and sortRows
     * reorders it in place.
     */
    private var rows = mutableListOf<WatchlistRow>()

    private val footerItem: ISimplifiedWatchlistItem =
        if (screenType.needsBrandLabelFooter()) GfisWithBrandLabelRow("GFIS_ROW_WITH_BRAND_LABEL") else GfisRow(
            "GFIS"
        )

    private val addInstrumentFooter: AddInstrumentRow? =
        if (screenType.needsAddInstrumentFooterButton()) AddInstrumentRow("ADD_INSTRUMENT") else null
    /**
     * mutableMapOf keeps insertion order, so clarification rows appear in the order their results
     * arrived.
     */
    private val clarificationItems = mutableMapOf<String, ClarificationItem>()

    /**
     * These two maps link row index and record in both directions. They must be refilled with
     * buildItems(updateRecordMap = true) whenever rows are replaced or reordered, because
     * recordChangeListener and openContractDetails index into rows through them.
     */
    private val recordsMap = mutableMapOf<Int, Record>()
    private val recordsIdsMap = mutableMapOf<Record, Int>()

    override fun getRecords(): Map<Int, Record> = recordsMap

    /**
     * This is declared after _quoteState because buildFieldSet reads the selected metric from it.
     * It is rebuilt when the metric changes in startSubscription.
     */
    private var fieldSet = buildFieldSet()

    override fun getNonSortingSnapshot(): FlagSet = fieldSet

    /**
     * This is computed once, from fieldSet as it is at construction, together with the app, config
     * and entitlement checks made at that moment.
     */
    private val allFieldSet: FlagSet = buildAllFieldSet()

    override fun getSortingSnapshot(): FlagSet = allFieldSet

    /**
     * This object acts as both the data provider and the listener of the tracker.
     */
    private val viewPortTracker = ViewPortTracker(viewPortDataHolder, this, this)

    val popupItemsProvider = WatchlistPopupItemsProvider()
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted through uiHandler by scheduleRowRefresh, so the active sort is re-applied some time
     * after data has settled.
     */
    private val rowRefreshRunnable = Runnable { applySortIfNeeded() }
    /**
     * started gates startSubscription, stopSubscription and applySortIfNeeded.
     */
    private var started = false
    var isFrozen = false
        private set
    private var sortData: SortDataCache.SortData? = null
    /**
     * When set, the next rebuildRows keeps the previous scroll-to-top event instead of creating a
     * new one.
     */
    private var resortOnNextRebuild = false
    /**
     * Set by restoreRemovedItem. The next rebuildRows turns it into a scroll to that contract's
     * position and then clears it.
     */
    private var focusedConId: String? = null
    private var removedItem: PendingRemoval? = null
    /**
     * rebuildScheduled and flushScheduled merge bursts of calls into one posted rebuild or one
     * posted flush.
     */
    private var rebuildScheduled = false
    private var flushScheduled = false

    /**
     * Switches to the UI thread, then finds the row through recordsIdsMap. A record that is not
     * mapped to a current row is ignored. markPresorted is true here, so every applied change
     * schedules a debounced list flush.
     */
    private val recordChangeListener: (Record, Record, FixTagChangesSet?, Boolean) -> Unit = { r, snapshot, changes, useSnapshot ->
        BaseUIUtil.runOnUiThread {
            val index = recordsIdsMap[r]
            if (index != null) {
                val wr = rows[index]
                updateRow(wr, r, snapshot, changes, useSnapshot, true)
            }
        }
    }

    /**
     * Rows are built from the page before the change listener is registered, so the first state
     * already holds the page's contracts.
     */
    init {
        rebuildRows()
        awaitQuoteItems()
    }

    /**
     * Only re-registers for item changes on the new page. The rows still come from the old page
     * until a change notification or an explicit rebuild.
     */
    fun setQuotePage(quotePageRef: QuotePage) {
        quotePage = quotePageRef
        awaitQuoteItems()
    }

    fun awaitQuoteItems() {
        // Clears the flag so that a rebuild left pending for the previous page cannot block
        // rebuilds for this one.
        rebuildScheduled = false
        quotePage.quoteItems().addChangeListener { onQuoteItemsChanged() }
    }

    /**
     * Any number of change notifications before the posted block runs lead to a single
     * rebuildRows.
     */
    private fun onQuoteItemsChanged() {
        if (rebuildScheduled) {
            return
        }
        rebuildScheduled = true
        BaseTwsPlatform.post {
            rebuildRows()
            rebuildScheduled = false
        }
    }

    /**
     * Items come in a fixed order: contract rows first, then, only if there is at least one row,
     * the add-instrument footer, the brand footer and the clarification rows. With updateRecordMap
     * the maps use the same index as the row and its list item. For example, three rows get keys 0
     * to 2 and the footers follow from index 3. The viewport tracker is resumed only after the
     * maps are refilled.
     */
    private fun buildItems(updateRecordMap: Boolean): List<ISimplifiedWatchlistItem> {
        val items = mutableListOf<ISimplifiedWatchlistItem>()
        if (updateRecordMap) {
            recordsMap.clear()
            recordsIdsMap.clear()
        }

        rows.forEachIndexed { idx, wr ->
            items.add(wr.contractRow)
            if (updateRecordMap) {
                Control.instance().getRecordByConid(wr.contractRow.id).also {
                    recordsMap[idx] = it
                    recordsIdsMap[it] = idx
                }
            }
        }

        if (updateRecordMap) {
            viewPortTracker.resume()
        }


        // footers are shown only when the watchlist has at least one row
        if (rows.isNotEmpty()) {
            if (_quoteState.value.isAddContractButtonVisible) {
                addInstrumentFooter?.let { items.add(it) }
            }

            items.add(footerItem)
            items.addAll(clarificationItems.values)
        }

        return items
    }

    /**
     * Covers the market data for the condition cells, a fixed set of fields, and the field of the
     * metric currently selected.
     */
    private fun buildFieldSet(): FlagSet {
        return FlagSet(
            *ConditionCellManager.mktDataFlags(),
            MarketDataField.tag19,
            MarketDataField.tag686,
            MarketDataField.tag478,
            MarketDataField.tag470,
            MarketDataField.tag565,
            MarketDataField.tag670,
            MarketDataField.tag660,
            MarketDataField.tag685,
            MarketDataField.tag687,
            MarketDataField.tag471,
            _quoteState.value.metricType.correspondingMktDataFlag()
        )
    }

    /**
     * Adds the fields needed for sorting, for the popup item checks, and for the optional alert,
     * extended-data and entitled-user cases. These are merged with the fieldSet that exists at
     * construction time.
     */
    private fun buildAllFieldSet(): FlagSet {
        val stored = fieldSet
        val flags =
            arrayListOf(
                MarketDataField.tag46,
                MarketDataField.currentNetLiquidationAlias,
                MarketDataField.tag48,
                MarketDataField.tag228,
                MarketDataField.tag0,
                MarketDataField.tag37,
                MarketDataField.tag1,
                MarketDataField.tag2,
                MarketDataField.tag45,
                -1
            )
        flags.addAll(
            WatchlistLongPressPopupItem.getRequiredMktDataFlagsForItemAllowedCheck()
        )
        if (AppType.impact()) {
            flags.addAll(AppFacade.impactServices().alertCenter().marketDataFlags())
        }
        if (ConfigStorage.instance.isExtendedWatchlistDataEnabled() && quotePage.isWatchlist()) {
            flags.add(MarketDataField.tag49)
        }
        if (Control.instance().authStore().isEntitled()) {
            flags.add(MarketDataField.tag78)
        }

        return FlagSet(stored, flags)
    }

    /**
     * Each matching row's logo data gets a new random key, so the copied row data differs from the
     * old one and the published list carries the change.
     */
    override fun onItemsChanged(itemIds: List<String>) {
        rows.forEachIndexed { index, watchlistRow ->
            if (itemIds.contains(watchlistRow.contractRow.id)) {

                val oldContractRow = rows[index].contractRow
                val oldLogoData = oldContractRow.logoData

                rows[index].contractRow = oldContractRow.copy(
                    logoData = oldLogoData.copy(
                        key = UUID.randomUUID().toString()
                    )
                )
            }
        }

        _quoteState.value = _quoteState.value.copy(list = buildItems(updateRecordMap = false))
    }

    override fun onItemRemoved(contractItemId: String) {
        onPopupItemSelected(contractItemId, WatchlistLongPressPopupItem.CHART.id)
    }

    /**
     * Acts only if the contract is on the page and its record is mapped to a shown row. It records
     * the page index for undo, hands the removal to the container as a REMOVE popup action, and
     * then emits the snackbar event. An empty string is used when there is no display name.
     */
    override fun onItemDeleteRequested(contractItemId: String) {
        val indexInAdapter = quotePage.quoteItems().indexOfFirst { it.conidExch == contractItemId }
        if (indexInAdapter == -1) return
        val idx = recordsIdsMap[Control.instance().getRecordByConid(contractItemId)]
        if (idx != null) {
            removedItem = PendingRemoval(indexInAdapter, contractItemId)
            onPopupItemSelected(contractItemId, WatchlistLongPressPopupItem.REMOVE.id)
            ContractNameHolder(rows[idx].contractRow.instrumentDescription.displayName() ?: "").run {
                _quoteState.value = _quoteState.value.copy(showUndoSwipeToDeleteSnackbarEvent = this)
            }
        }
    }

    /**
     * Every removed row is taken out of every clarification's waiter set. A clarification row is
     * dropped once its id no longer has a waiter entry, so a clarification still needed by another
     * row stays.
     */
    private fun removeUnusedClarifications(toRemove: Collection<WatchlistRow>) {
        val clarificationIds = clarificationWaiters.keys.toList()
        toRemove.forEach { watchlistRow ->
            clarificationIds.forEach { clarificationId ->
                clarificationWaiters.removeFromSet(clarificationId, watchlistRow.contractRow.id)
                if (clarificationWaiters.containsKey(clarificationId).not()) {
                    clarificationItems.remove(clarificationId)
                }
            }
        }
    }

    /**
     * Makes the next rebuild keep the current scroll position instead of scrolling to the top.
     */
    fun markResortRequested() {
        resortOnNextRebuild = true
    }

    fun rebuildRowsWithoutScroll() {
        rebuildRows(false)
    }

    /**
     * Hidden page items are skipped. Each record gets the page item's expiry type. Existing rows
     * are reused by id and keep their cached values. New rows are seeded from the record's sorting
     * snapshot without scheduling a flush. Ids still left in oldRowMap at the end belong to
     * contracts that left the page, and their clarifications are cleaned up.
     */
    fun rebuildRows(allowAutoScroll: Boolean = true) {
        val oldRowMap = mutableMapOf<String, WatchlistRow>()
        rows.forEach { wr ->
            oldRowMap[wr.contractRow.id] = wr
        }
        val builtRows = mutableListOf<WatchlistRow>()
        quotePage.quoteItems().forEach { qpi ->
            var wr: WatchlistRow? = null
            if (qpi.rowType.isHidden().not()) {
                val r = Control.instance().getRecordByConid(qpi.conidExch)
                r.setExpiryType(qpi.expiryType)

                // Taking the row out of the map means that what remains are rows no longer on the
                // page. If the page lists the same id twice, only the first occurrence reuses the
                // old row.
                wr = oldRowMap.remove(qpi.conidExch)
                if (wr == null) {
                    wr = WatchlistRow(
                        SimplifiedWatchlistRowData.create(
                            qpi.conidExch,
                            SecurityType.get(qpi.secType),
                            qpi.conIdValue,
                        ), qpi, null, null, null, null
                    )
                        .also {
                            val rec = Control.instance().getRecordByConid(it.contractRow.id)
                            updateRow(it, rec, rec.sortingSnapshotRecord, null, true, false)
                        }
                }
            }
            wr?.run { builtRows.add(wr) }
        }
        rows = builtRows
        sortRows()
        scheduleRowRefresh()
        removeUnusedClarifications(oldRowMap.values)
        val items = buildItems(updateRecordMap = true)

        // A new event object requests a scroll to the top. Otherwise the previous event is kept,
        // for example after a removal or while a restored row is being focused.
        val scrollEvent = if (allowAutoScroll && !resortOnNextRebuild && focusedConId == null) {
            SimplifiedQuotesFactory()
        } else {
            _quoteState.value.scrollToTopEvent
        }

        // Example: if the restored contract ends up at item index 4, QuoteIndex(4) is emitted. If
        // it is not among the contract items, no position event is sent.
        val forcedScrollEvent = if (focusedConId != null) {
            items.indexOfFirst {
                it.itemType == ISimplifiedWatchlistItem.ItemType.CONTRACT &&
                        (it as SimplifiedWatchlistRowData).id == focusedConId
            }.takeIf { it != -1 }?.let { QuoteIndex(it) }
        } else null

        // Both one-shot flags are used up by this rebuild.
        resortOnNextRebuild = false
        focusedConId = null

        _quoteState.value = _quoteState.value.copy(
            list = items,
            isEmpty = rows.isEmpty(),
            isAddContractButtonVisible = QuotePageRules.canAddQuote(quotePage),
            isEditButtonAllowed = QuotePageRules.canEditQuote(quotePage),
            scrollToTopEvent = scrollEvent,
            scrollToPositionEvent = forcedScrollEvent,
        )
        simplifiedWatchlistContainer.onClose()
    }

    /**
     * The first call posts a list rebuild 75 ms later, and calls inside that window are absorbed.
     * For example, ten record updates within 75 ms produce a single published list.
     */
    private fun scheduleFlush() {
        if (!flushScheduled) {
            flushScheduled = true
            BaseTwsPlatform.postDelayed({
                _quoteState.value = _quoteState.value.copy(list = buildItems(updateRecordMap = false))
                flushScheduled = false
            }, 75L)
        }
    }

    override fun onFullScreenChartClicked() {
        simplifiedWatchlistContainer.onRetry()
    }

    override fun getPopupItems(itemId: String): List<utils.popup.GeneralPopupListItem> {
        return popupItemsProvider.buildPopupItems(Control.instance().getRecordByConid(itemId), screenType, quotePage)
    }

    override fun onContractTapped(contractItemId: String) {
        openContractDetails(contractItemId, null)
    }

    fun onContractTabSelected(conIdEx: String, tabIdToPreselect: String) {
        openContractDetails(conIdEx, tabIdToPreselect)
    }

    /**
     * Restarts the 1500 ms timer on every call, so the sort is re-applied 1500 ms after the last
     * call.
     */
    private fun scheduleRowRefresh() {
        uiHandler.removeCallbacks(rowRefreshRunnable)
        uiHandler.postDelayed(rowRefreshRunnable, 1500L)
    }

    /**
     * Dragging is allowed exactly when the CHART popup item is allowed for this record, page and
     * screen type.
     */
    override fun canDrag(contractItemId: String): Boolean {
        return WatchlistLongPressPopupItem.CHART.allowed(
            Control.instance().getRecordByConid(contractItemId),
            quotePage,
            screenType
        )
    }

    /**
     * Swiping is allowed exactly when the REMOVE popup item is allowed for this record, page and
     * screen type.
     */
    override fun canSwipe(contractItemId: String): Boolean {
        return WatchlistLongPressPopupItem.REMOVE.allowed(
            Control.instance().getRecordByConid(contractItemId),
            quotePage,
            screenType
        )
    }

    /**
     * Invalidates the cached clarification for this type, removes its row and resumes the tracker
     * before publishing the shorter list.
     */
    override fun onClarificationDismissed(clarificationType: String) {
        ClarificationCache.getInstance().invalidate(
            clarificationType,
            ContractClarificationOrigin.CONTRACT_LIST,
            null,
            null
        )
        clarificationItems.remove(clarificationType)
        viewPortTracker.resume()
        _quoteState.value = _quoteState.value.copy(list = buildItems(updateRecordMap = false))
    }

    /**
     * Does nothing before startSubscription or after stopSubscription. It publishes only when
     * sortRows actually reordered rows, and it refills the record maps because indices have moved.
     */
    fun applySortIfNeeded() {
        if (started && sortRows()) {
            _quoteState.value = _quoteState.value.copy(
                list = buildItems(updateRecordMap = true),
                scrollToTopEvent = SimplifiedQuotesFactory()
            )
        }
    }

    override fun onPopupItemSelected(contractItemId: String, popupListItemId: String) {
        val record = Control.instance().getRecordByConid(contractItemId)
        simplifiedWatchlistContainer.onRecordAction(record, popupListItemId, quotePage)
    }

    override fun onAddInstrumentRequested() {
        _quoteState.value = _quoteState.value.copy(addContractRowClickedEvent = SimplifiedQuotesHelper())
    }

    /**
     * Stops the tracker and strips the sorting snapshot from every row, so rows show their own
     * data again.
     */
    fun unfreeze() {
        viewPortTracker.stop()

        rows.forEach {
            it.contractRow = it.contractRow.withoutSortingSnapshot()
        }

        _quoteState.value = _quoteState.value.copy(list = buildItems(updateRecordMap = false))
        isFrozen = false
    }

    /**
     * Repeated clicks on the same header cycle through ascending, descending and no sort. A click
     * on the other header starts an ascending sort on that column. Example on the metric header:
     * no sort becomes ascending, ascending becomes descending, and descending clears the sort and
     * rebuilds rows in page order.
     */
    fun onSortHeaderClicked(metricColumn: Boolean) {
        val currentSort = sortData
        if (currentSort != null && _quoteState.value.needsSortingArrow && _quoteState.value.isSortingArrowForMetricColumn == metricColumn) {
            if (!currentSort.ascending) {
                _quoteState.value = _quoteState.value.copy(needsSortingArrow = false)
                sortData = null
                // With sortData null, sortRows inside rebuildRows does nothing, so the rows keep
                // the page's order.
                rebuildRows()
                publishSortState()
                return
            }
            sortData = currentSort.copy(ascending = false)
            _quoteState.value = _quoteState.value.copy(
                showAscendingSortingArrow = false,
                scrollToTopEvent = SimplifiedQuotesFactory()
            )
        } else {
            val newSort = SortDataCache.SortData(
                if (metricColumn) _quoteState.value.metricType.correspondingSimplifiedWatchlistSortType() else SortType.INSTRUMENT,
                true
            )
            _quoteState.value = _quoteState.value.copy(
                needsSortingArrow = true,
                showAscendingSortingArrow = newSort.ascending,
                isSortingArrowForMetricColumn = metricColumn,
                scrollToTopEvent = SimplifiedQuotesFactory()
            )
            sortData = newSort
        }
        // The sort result is always published, together with refilled maps and a scroll to the
        // top, and the choice is then stored for the page.
        sortRows()
        _quoteState.value = _quoteState.value.copy(
            list = buildItems(updateRecordMap = true),
            scrollToTopEvent = SimplifiedQuotesFactory()
        )
        publishSortState()
    }

    /**
     * With forceRecalculate the snapshot is the source and is attached as the row's sorting
     * snapshot. Otherwise the row is refreshed from the live record. Empty strings never overwrite
     * the cached metric values, so a blank update keeps the last known number.
     */
    private fun updateRow(
        row: WatchlistRow,
        record: Record,
        snapshot: Record,
        previusSnapshot: FixTagChangesSet?,
        forceRecalculate: Boolean,
        markPresorted: Boolean
    ) {
        val sourceRecord = if (forceRecalculate) snapshot else record
        // A removed record, or one whose known security type is excluded, is taken off the page by
        // a posted removal followed by a rebuild. A null or unknown type is kept.
        if (!sourceRecord.isRemoved() && (SecurityType.isNullOrUnknown(sourceRecord.secType())
                    || !SecurityType.isExcluded(sourceRecord.secType()))
        ) {
            row.contractRow = if (forceRecalculate) {
                row.contractRow.withSortingSnapshot(sourceRecord)
            } else {
                row.contractRow.fromRecord(sourceRecord)
            }
            row.quotePersistentItem.updateFrom(sourceRecord)
            val lp = sourceRecord.lastPrice()
            if (StringUtils.isNotEmpty(lp)) {
                row.lastPrice = lp
            }
            val marketCap = sourceRecord.marketCap()
            if (StringUtils.isNotEmpty(marketCap)) {
                row.marketCap = marketCap
            }

            val changePercent = sourceRecord.changePercent()
            if (StringUtils.isNotEmpty(changePercent)) {
                row.changePercent = changePercent
            }

            val changePrice = sourceRecord.changePrice()
            if (StringUtils.isNotEmpty(changePrice)) {
                row.changePrice = changePrice
            }

            // The row id is registered as a waiter before the request, so clarificationWaiter
            // accepts the result even if it arrives from the cache straight away.
            val clarificationId = sourceRecord.clarificationId()
            if (clarificationId != null) {
                clarificationWaiters.addToSet(clarificationId, row.contractRow.id)

                ClarificationCache.getInstance().requestClarificationWith(
                    clarificationId,
                    ContractClarificationOrigin.CONTRACT_LIST,
                    TradeAction.UNKNOWN,
                    null,
                    null,
                    null,
                    clarificationWaiter
                )
            }

            if (markPresorted) {
                scheduleFlush()
            }
        } else {
            BaseTwsPlatform.post {
                quotePage.removeRow(
                    row.quotePersistentItem
                )

                simplifiedWatchlistContainer.quoteState.refresh()
                rebuildRows()
            }
        }
        // The popup cache is cleared on every call, whichever branch was taken.
        popupItemsProvider.clearCache()
    }

    /**
     * Does nothing without an attached FragmentActivity, or when the contract is not mapped to a
     * shown row. The details screen opens only after ContractOpener finishes its request.
     */
    private fun openContractDetails(conIdEx: String, tabIdToPreselect: String?) {
        val fragment = subscription.fragment()
        val activity = fragment?.activity as? FragmentActivity ?: return
        val idx = recordsIdsMap[Control.instance().getRecordByConid(conIdEx)]
        if (idx != null) {
            val clickedSnapshot = rows[idx].contractRow
            val builder = QuotePersistentItem.Builder(
                ComboContract(
                    clickedSnapshot.id
                )
            ).secType(
                clickedSnapshot.instrumentDescription.contractInfo().secTypeCode()
            ).originator("Watchlist")
            ContractOpener().openRequestThen(
                subscription.ProgressState(),
                activity, builder
            ) {
                val item = builder.build()
                // Decides whether the option or the plain contract-details activity class is used.
                val isOpt = clickedSnapshot.instrumentDescription.optionInfo() != null
                // Every shown row is packed as a parcelable and cached under the same request code
                // that goes into the intent.
                val rowsSnapshot = rows.map {
                    val row = it.contractRow
                    val builder = QuotePersistentItem.Builder(
                        ComboContract(
                            row.id
                        )
                    ).secType(
                        row.instrumentDescription.contractInfo().secTypeCode()
                    )
                    ContractSelectedParcelable(
                        builder.build()
                    )
                }.toTypedArray()
                val record = Control.instance().getRecordByConid(item.conidExch)
                val cpar = ContractSelectedParcelable(item, record.contractDetails())
                // Event contracts open the product details screen only while the feature is
                // enabled. All other cases fall through to the contract details activity.
                when {
                    SecurityType.isEventContract(cpar.secType) &&
                            FeaturesHelper.instance().eventContractsEnabled() ->
                        activity.startActivityForResult(
                            AppFacade.getRootIntents().createProductDetailsIntent(
                                activity,
                                record.productConid(),
                                cpar.details.conidEx(),
                                record.symbol(),
                                record.exchange(),
                                record.companyName()
                            ), ActivityRequestCodes.CONTRACT_DETAILS
                        )
                    else -> {
                        val requestCode = RequestCodeHost.nextRequestCode()
                        val intent = Intent(
                            activity,
                            AppFacade.alertIntents().getContractDetailsActivityClass(isOpt)
                        ).apply {
                            putExtra(
                                "atws.contractdetails.data",
                                cpar
                            )
                            putExtra(
                                "atws.intent.counter",
                                requestCode
                            )
                            RecordUiUtils.setCachedContractDetails(
                                requestCode, rowsSnapshot
                            )
                            tabIdToPreselect?.let { tabId ->
                                putExtra(
                                    "atws.contractdetails4.preSelectTabId",
                                    tabId
                                )
                            }
                        }
                        activity.startActivityForResult(intent, ActivityRequestCodes.CONTRACT_DETAILS)
                    }
                }
            }
        }
    }

    /**
     * Safe to call repeatedly. On each new selected metric it updates the metric column, rebuilds
     * fieldSet and, while frozen, resubscribes all rows so the new field is requested. Example:
     * with an INSTRUMENT sort the arrow stays. With a LAST_PRICE sort and a switch to CHANGE,
     * CHANGE_PRICE differs, so the arrow hides. With no sort, both comparisons are false.
     */
    fun startSubscription() {
        if (started) {
            return
        }
        started = true
        job = scope.launch {
            simplifiedWatchlistContainer.recordLoader.collectLatest { newState ->
                if (_quoteState.value.metricType != newState.selectedMetric) {
                    if (isFrozen) {
                        viewPortTracker.unsubscribeAll()
                    }
                    val activeSortType = sortData?.sortType
                    _quoteState.value = _quoteState.value.copy(
                        metricType = newState.selectedMetric,
                        needsSortingArrow = activeSortType?.isMetricSort() == false || activeSortType == newState.selectedMetric.correspondingSimplifiedWatchlistSortType()
                    )
                    fieldSet = buildFieldSet()
                    if (isFrozen) {
                        viewPortTracker.subscribeAll()
                    }
                }
            }
        }
        reloadRows()
    }

    /**
     * Cancels the metric collector. Clearing started also turns applySortIfNeeded into a no-op.
     */
    fun stopSubscription() {
        if (!started) return
        started = false
        job?.cancel()
        job = null
    }

    /** This logic's page became the shown one: it follows the container state and its sort again. */
    fun activate() {
        startSubscription()
    }

    /** Another page is shown now. */
    fun deactivate() {
        stopSubscription()
    }

    /** A new page view takes this logic again: its rows are rebuilt from the page, keeping the scroll position. */
    fun onReused() {
        rebuildRowsWithoutScroll()
    }

    /** The rebuild that the removal causes keeps the scroll position. */
    fun onQuoteItemRemoved() {
        markResortRequested()
    }

    /**
     * Acts only when the page's cached sort differs from the local one. A cleared sort hides the
     * arrow and rebuilds in page order. A new sort updates the arrow flags, reorders the rows and
     * refills the maps.
     */
    fun syncSortState() {
        val sd = SortDataCache.getSortData(quotePage)
        if (sd != sortData) {
            sortData = sd
            if (sortData == null) {
                _quoteState.value = _quoteState.value.copy(needsSortingArrow = false)
                rebuildRows(allowAutoScroll = true)
            } else {
                _quoteState.value = _quoteState.value.copy(
                    needsSortingArrow = sortData?.sortType?.isMetricSort() == false || sortData?.sortType == _quoteState.value.metricType.correspondingSimplifiedWatchlistSortType(),
                    showAscendingSortingArrow = sortData!!.ascending,
                    isSortingArrowForMetricColumn = sortData!!.sortType.isMetricSort()
                )
                sortRows()
                _quoteState.value = _quoteState.value.copy(
                    list = buildItems(updateRecordMap = true),
                    scrollToTopEvent = SimplifiedQuotesFactory()
                )
            }
        }
    }

    /**
     * Refreshes every row from its record's sorting snapshot without flushing, then picks up the
     * page's stored sort and schedules the delayed sort.
     */
    fun reloadRows() {
        rows.forEach { wr ->
            val record = Control.instance().getRecordByConid(wr.contractRow.id)
            val snapshot = record.sortingSnapshotRecord
            updateRow(wr, record, snapshot, null, true, false)
        }

        syncSortState()
        scheduleRowRefresh()
    }

    /**
     * The tracker's flush argument arrives in updateRow as forceRecalculate.
     */
    override fun notifyChanged(record: Record, sortingSnapshotRecord: Record, changeset: FixTagChangesSet?, flush: Boolean) {
        recordChangeListener(record, sortingSnapshotRecord, changeset, flush)
    }

    /**
     * Starting the tracker begins market data subscriptions for the shown rows.
     */
    fun freeze() {
        viewPortTracker.start()
        isFrozen = true
    }

    /**
     * Checks adjacent pairs first and sorts only when some pair is out of order. It returns
     * whether a sort happened. Example: values 1, 3, 2 in ascending order give the pair (3, 2) as
     * out of order, so the rows are sorted and true is returned. Zero or one row, or no active
     * sort, returns false.
     */
    private fun sortRows(): Boolean {
        return sortData?.let {
            val comparator = it.sortType.comparator(it.ascending)
            val notSorted = rows.zipWithNext().any { (a, b) -> comparator.compare(a, b) > 0 }
            if (notSorted) {
                rows.sortWith(comparator)
            }

            notSorted
        } ?: false
    }

    /**
     * Stores a copy under the page, so other logic instances on the same page pick it up in
     * syncSortState.
     */
    private fun publishSortState() {
        val sort = sortData?.copy()
        SortDataCache.put(quotePage, sort)
    }

    /**
     * Does nothing if no removal is pending, the page is full, or the contract is already back.
     * The index is clamped to the current size. For example, index 5 on a page that now has 3 rows
     * inserts at 3. The focus set here makes the next rebuild scroll to the restored row.
     */
    fun restoreRemovedItem() {
        val removed = removedItem ?: return
        val pageRows = quotePage.quoteItems()
        if (pageRows.size >= QuotePage.MAX_ROWS) return
        if (pageRows.any { it.conidExch == removed.conIdEx }) return
        val target = removed.index.coerceIn(0, pageRows.size)
        val restored = QuotePersistentItem(ComboContract(removed.conIdEx))
        quotePage.addRowAt(restored, target)
        simplifiedWatchlistContainer.quoteState.refresh()
        focusedConId = removed.conIdEx
    }

    fun clearSelectedTab() {
        // This and the next three clear functions set the field on the current state object in
        // place. No new value is emitted, because the StateFlow keeps the same reference.
        _quoteState.value.addContractRowClickedEvent = null
    }

    fun clearFocusedItem() {
        _quoteState.value.scrollToPositionEvent = null
    }

    fun clearErrorText() {
        _quoteState.value.scrollToTopEvent = null
    }

    fun clearHeaderState() {
        _quoteState.value.showUndoSwipeToDeleteSnackbarEvent = null
    }

    /**
     * INSTRUMENT compares display names and treats an empty name as null. The metric types parse
     * their cached strings as Double, and unparsable text becomes null.
     */
    enum class SortType {
        INSTRUMENT {
            override fun getComparableValueForSort(wrapper: WatchlistRow): Comparable<*>? {
                return if (StringUtils.isEmpty(wrapper.contractRow.instrumentDescription.displayName())) null else wrapper.contractRow.instrumentDescription.displayName()
            }

            override fun isMetricSort(): Boolean {
                return false
            }
        },
        LAST_PRICE {
            override fun getComparableValueForSort(wrapper: WatchlistRow): Double? {
                return NumberUtils.parseDoubleOrNull(wrapper.lastPrice)
            }
        },
        MARKET_CAPITALIZATION {
            override fun getComparableValueForSort(wrapper: WatchlistRow): Double? {
                return NumberUtils.parseDoubleOrNull(wrapper.marketCap)
            }
        },
        CHANGE_PERCENT {
            override fun getComparableValueForSort(wrapper: WatchlistRow): Double? {
                return NumberUtils.parseDoubleOrNull(wrapper.changePercent)
            }
        },
        CHANGE_PRICE {
            override fun getComparableValueForSort(wrapper: WatchlistRow): Double? {
                return NumberUtils.parseDoubleOrNull(wrapper.changePrice)
            }
        };

        abstract fun getComparableValueForSort(wrapper: WatchlistRow): Comparable<*>?

        open fun isMetricSort() : Boolean = true

        /**
         * The base comparator is reversed for descending order, then wrapped with
         * nullsLastComparator using the same sort key.
         */
        fun comparator(ascending: Boolean): Comparator<WatchlistRow> {
            var comparator = Comparator<WatchlistRow> { a, b ->
                compareValues(
                    getComparableValueForSort(a),
                    getComparableValueForSort(b)
                )
            }
            if (!ascending) {
                comparator = comparator.reversed()
            }
            return nullsLastComparator(comparator) { getComparableValueForSort(it) }
        }
    }

    companion object {}

    /**
     * Each request is forwarded to CompanyLogoRequester, which reports back to this object as its
     * LogoListener.
     */
    override fun onLogoRequested(contractItemId: String, height: Int, secType: SecurityType?, logoTheme: String) {
        logoRequester.requestLogo(contractItemId, height, secType, logoTheme)
    }

}

/** The market data field the metric column of the rows shows. */
internal fun MetricType.correspondingMktDataFlag(): Int = when (this) {
    MetricType.PRICE -> MarketDataField.tag0
    MetricType.CHANGE -> MarketDataField.tag1
    MetricType.CHANGE_PERCENT -> MarketDataField.tag2
    MetricType.MARKET_CAP -> MarketDataField.MARKETCAP
}

/** The sort that orders the rows by the metric column. */
internal fun MetricType.correspondingSimplifiedWatchlistSortType(): SimplifiedWatchlistSubscriptionLogic.SortType = when (this) {
    // Used both to pick the sort when the metric header is clicked and to decide whether the
    // sorting arrow stays visible after the metric changes.
    MetricType.PRICE -> SimplifiedWatchlistSubscriptionLogic.SortType.LAST_PRICE
    MetricType.CHANGE -> SimplifiedWatchlistSubscriptionLogic.SortType.CHANGE_PRICE
    MetricType.CHANGE_PERCENT -> SimplifiedWatchlistSubscriptionLogic.SortType.CHANGE_PERCENT
    MetricType.MARKET_CAP -> SimplifiedWatchlistSubscriptionLogic.SortType.MARKET_CAPITALIZATION
}
