/*
 * Fetches the trades for the selected account and date interval from the aggregated trades
 * service, then derives every list row and summary value from the stored snapshot. requestData()
 * records a request id and starts a timer, and tradesListener accepts only replies carrying that
 * id. An accepted reply saves the raw trades and calls rebuild(). rebuild() filters, sorts and
 * groups the raw trades into header, trade and footer rows and recomputes the counts and P&L.
 * Changes of sort, filters, switches or expanded groups therefore just call rebuild() again.
 * Service callbacks go through runOnUi() before they touch any LiveData.
 */
package atws.activity.trades.unlimited

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import atws.activity.trades.TradesSubscription
import atws.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange
import atws.activity.trades.filtertrades.FilterTradesViewModel
import atws.activity.trades.filtertrades.TradeFiltersAdapter
import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment.SortType
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import control.Control
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import control.LinksCache
import resources.StringResources
import utils.CommonUtils2
import ws.services.AggTradeDataService
import ws.services.AggTradeDataService.AggTrade
import ws.services.BaseWebSocketService
import ws.WebSocketConnection
import ws.services.ServiceFactory
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit

/**
 * Loads the trades of the selected account and date range from the aggregated trades service and
 * turns them into the rows of the trades list: filtered, sorted, grouped by day (and by account
 * when asked), with partial fills of one order folded under a header. The screen observes the
 * LiveData and flows below.
 */
open class UnlimitedTradesSubscription(key: BaseSubscription.SubscriptionKey) : TradesSubscription(key),
    UnlimitedTradeAdapter.Listener, AggTradeDataService.TradesSubscriber {

    /**
     * Written by requestData(), finishRequest(), cancelRequest(), onStart() and the long-request
     * timer.
     */
    enum class RequestState {
        /** No request yet. */
        IDLE,
        IN_PROGRESS_SHORT,
        /** The request runs longer than LONG_REQUEST_MS: the user may cancel it. */
        IN_PROGRESS_LONG,
        SUCCEEDED,
        FAILED_BACKEND,
        FAILED_SSO,
        /** The day changed while the list showed "today": the user is asked to reload. */
        MIDNIGHT
    }

    /**
     * The groupings the user switches on the filter screen; the choice is persisted per user.
     */
    enum class UnlimitedTradesGroupingType(val id: Int, private val titleResId: Int) {
        /**
         * The ids match the switch items passed to applySwitches(), which maps them onto
         * groupByAccount and groupPartialFills.
         */
        GROUP_BY_ACCOUNT(1, R.string.GROUP_BY_ACCOUNT),
        GROUP_BY_ID(2, R.string.GROUP_PARTIAL_FILLS);

        val title: String
            get() = StringResources.getString(titleResId)

        /**
         * The stored choice, or null when the user never switched it.
         */
        val persistedData: Boolean?
            get() {
                // When there is no stored user data, there is no stored choice either, and null is
                // returned.
                val storage = UserPersistentStorage.instance() ?: return null
                return when (this) {
                    GROUP_BY_ACCOUNT -> storage.isGroupTradesByAccount()
                    GROUP_BY_ID -> storage.isGroupTradesById()
                }
            }
    }

    /**
     * Handler on the main looper: it runs the long-request timer and carries service callbacks to
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val logTag = "UnlimitedTradesSubscription"

    val requestState = MutableLiveData(RequestState.IDLE)
    private val trades = MutableLiveData<List<Any>>(emptyList())
    private val tradesFlow = MutableStateFlow<List<IUnlimitedTradeItem>>(emptyList())
    private val tradeResultFlow = MutableStateFlow<TradeRecord?>(null)
    private val scrollSignalFlow = MutableStateFlow<Any?>(null)
    private val limitMessageFlow = MutableStateFlow<Any?>(null)
    private val totalTradesCount = MutableLiveData(0)
    private val numOfTrades = MutableLiveData<Int>()
    private val statementsLink = MutableLiveData<LinkInfo>()
    private val hasActiveFilters = MutableLiveData(false)
    private val hasMore = MutableLiveData(false)
    private val incompleteData = MutableLiveData(false)
    private val filters = MutableLiveData<Set<FilterTradesViewModel.TradeFilter>>(emptySet())
    private val pnlUnavailable = MutableLiveData(false)
    /**
     * Both start as TODAY and its dates at creation time. The interval is computed again only when
     * a range is set.
     */
    private val selectedDateRange = MutableLiveData(defaultDateRange())
    private val sortType = MutableLiveData(SortType.MOST_RECENT)
    private val dateInterval = MutableLiveData(defaultDateRange().dates)
    private val pnl = MutableLiveData<Double>()
    private val pnlPercent = MutableLiveData<Double>()
    private val contractsToClarify = MutableLiveData<List<String?>>(emptyList())
    private val singleAccount = MutableLiveData<Boolean>()

    /**
     * The last accepted snapshot. Every rebuild starts from it, and filtering or sorting never
     * changes it.
     */
    private var rawTrades: List<AggTrade> = emptyList()
    private var codeDescriptions: Map<String, String> = emptyMap()
    private var pnlCurrency: String? = null
    /**
     * Id of the one request whose replies are accepted. It is null after the request finishes or
     * is cancelled, so late replies are dropped.
     */
    private var pendingRequestId: String? = null
    private var customDateRangeTitle: String? = null
    private var groupByAccount = false
    /**
     * Partial fills are grouped and accounts are not, until applySwitches() sets otherwise.
     */
    private var groupPartialFills = true
    private var transactionHistory = false
    /**
     * Ids of the open fill groups, such as "group:42". They are kept across rebuilds, so a group
     * stays open after a new sort or filter.
     */
    private val expandedTradeIds = HashSet<String>()
    private val requestListeners = java.util.concurrent.CopyOnWriteArraySet<AggTradeDataService.TradesListener>()
    /**
     * dateHeaders is keyed by the day text alone, so with account grouping a later account's
     * header for the same day replaces an earlier one. rowHeaders maps each row object, by
     * identity, to the exact header above it.
     */
    private val dateHeaders = HashMap<String, DateHeaderItem>()
    private val rowHeaders = IdentityHashMap<UnlimitedTradeItem, DateHeaderItem>()
    /**
     * Day of the year of the last request; onStart() compares it with today to notice that the day
     * changed.
     */
    private var requestedDay: Int = dayOfYear(Date())

    private val longRequestTask = Runnable {
        // Only a request that is still short turns long. A request that already finished or failed
        // is left alone even if the timer fires late.
        if (requestState.value == RequestState.IN_PROGRESS_SHORT) {
            requestState.value = RequestState.IN_PROGRESS_LONG
        }
    }

    fun requestState(): LiveData<RequestState> = requestState

    /** The trade launchpad button shows over the list: the screen's activity shows it. */
    fun isFabShown(): Boolean = (activity as? atws.activity.base.LaunchpadFabActivity)?.shouldShowFab() == true
    fun trades(): LiveData<List<Any>> = trades
    fun tradesFlow(): StateFlow<List<IUnlimitedTradeItem>> = tradesFlow
    fun tradeResultFlow(): StateFlow<TradeRecord?> = tradeResultFlow
    fun scrollSignalFlow(): StateFlow<Any?> = scrollSignalFlow
    fun limitMessageFlow(): StateFlow<Any?> = limitMessageFlow
    fun totalTradesCount(): LiveData<Int> = totalTradesCount
    fun numOfTrades(): LiveData<Int> = numOfTrades
    fun statementsLink(): LiveData<LinkInfo> = statementsLink
    fun hasActiveFilters(): LiveData<Boolean> = hasActiveFilters
    fun hasMore(): LiveData<Boolean> = hasMore
    fun incompleteData(): LiveData<Boolean> = incompleteData
    fun filters(): LiveData<Set<FilterTradesViewModel.TradeFilter>> = filters
    fun pnlUnavailable(): LiveData<Boolean> = pnlUnavailable
    fun selectedDateRange(): LiveData<PreCreatedDateRange> = selectedDateRange
    fun sortType(): LiveData<SortType> = sortType
    fun dateInterval(): LiveData<Pair<Date, Date>> = dateInterval
    fun pnl(): LiveData<Double> = pnl
    fun pnlPercent(): LiveData<Double> = pnlPercent
    fun contractsToClarify(): LiveData<List<String?>> = contractsToClarify
    fun singleAccount(): LiveData<Boolean> = singleAccount

    fun rawTrades(): List<AggTrade> = rawTrades
    fun currency(): String? = pnlCurrency
    fun customDateRangeTitle(): String? = customDateRangeTitle

    fun markTradeResultHandled() {
        tradeResultFlow.value = null
    }

    fun consumeScrollSignal() {
        scrollSignalFlow.value = null
    }

    fun consumeLimitMessage() {
        limitMessageFlow.value = null
    }

    fun setTransactionHistory(value: Boolean) {
        transactionHistory = value
    }

    /**
     * Filtering is off when the list shows the trades of one order.
     */
    fun isFilteringDisabled(): Boolean = filters.value.orEmpty().any { it.type == FilterTradesViewModel.TradeFilterType.ORDER_ID }

    override fun onStart() {
        // The list comes from the aggregated trades service, not from the legacy trades model.
        requestLinks()
        // A fetch starts when nothing is loaded and nothing is in flight, so an empty result is
        // fetched again on each start. Otherwise, a TODAY list loaded on an earlier day moves to
        // MIDNIGHT instead of reloading on its own.
        if (rawTrades.isEmpty() && requestState.value != RequestState.IN_PROGRESS_SHORT && requestState.value != RequestState.IN_PROGRESS_LONG) {
            requestData()
        } else if (dayOfYear(Date()) != requestedDay && selectedDateRange.value == PreCreatedDateRange.TODAY) {
            requestState.value = RequestState.MIDNIGHT
        }
    }

    override fun getSubscriptionName(): String = logTag

    //
    // requests
    //

    fun requestData() {
        val interval = dateInterval.value ?: defaultDateRange().dates
        val account = Control.getInstance().getSelectedAccount()
        // Without the service, the request fails at once and no timer is started.
        val service = ServiceFactory.getService("agg-trade-data") as? AggTradeDataService
        if (service == null) {
            CommonUtils2.logError("$logTag: aggregated trades service is not available")
            requestState.value = RequestState.FAILED_BACKEND
            return
        }
        // A missing account counts as a single account, so limitRange() never cuts the range in
        // that case.
        singleAccount.value = account == null || account.isSingleAccount()
        requestedDay = dayOfYear(Date())
        requestState.value = RequestState.IN_PROGRESS_SHORT
        // the service tells its state (a web socket that could not sign on) to its trades subscribers
        service.addStateListener(this)
        handler.removeCallbacks(longRequestTask)
        // Removing first keeps one timer per request. After LONG_REQUEST_MS (5 s), a request still
        // running becomes IN_PROGRESS_LONG.
        handler.postDelayed(longRequestTask, LONG_REQUEST_MS)
        // Storing the new id makes replies to any earlier request fail the id check in
        // tradesListener.
        pendingRequestId = service.requestTrades(
            account,
            interval.first,
            interval.second,
            AggTradeDataService.AggTradeDataFields.allFields(),
            false,
            tradesListener,
            account?.getAccountId()
        )
    }

    fun retry() {
        requestData()
    }

    fun cancelRequest() {
        pendingRequestId = null
        handler.removeCallbacks(longRequestTask)
        // Trades already on screen stay there, so a cancel over loaded data counts as success.
        // With nothing loaded, the cancel shows as a backend failure.
        requestState.value = if (rawTrades.isEmpty()) RequestState.FAILED_BACKEND else RequestState.SUCCEEDED
    }

    private val tradesListener = object : AggTradeDataService.TradesListener {
        override fun onTradesSnapshot(requestId: String?, fromDate: Date?, toDate: Date?, errorMessage: String?, refresh: Boolean, accountId: String?) {
            runOnUi {
                // Replies to a cancelled or superseded request are ignored. This callback handles
                // only the error case; the trades themselves arrive through
                // onTradesSnapshotDetails.
                if (requestId != pendingRequestId) return@runOnUi
                if (errorMessage != null) {
                    CommonUtils2.logError("$logTag: trades request failed: $errorMessage")
                    finishRequest(RequestState.FAILED_BACKEND)
                }
            }
        }

        override fun onTradesSnapshotDetails(
            requestId: String?, fromDate: Date?, toDate: Date?, trades: List<AggTrade>?, more: Boolean, refresh: Boolean,
            incomplete: Boolean, pnlBaseCurrency: String?, descriptions: Map<String, String>?, accountId: String?
        ) {
            runOnUi {
                if (requestId != pendingRequestId) return@runOnUi
                rawTrades = trades.orEmpty()
                codeDescriptions = descriptions.orEmpty()
                pnlCurrency = pnlBaseCurrency
                hasMore.value = more
                incompleteData.value = incomplete
                // When more trades exist than were sent, or the data is incomplete, the sums would
                // be partial. In that case rebuild() puts NaN into the day headers.
                pnlUnavailable.value = more || incomplete
                totalTradesCount.value = rawTrades.size
                // Each contract clarification type appears once, with nulls dropped.
                contractsToClarify.value = rawTrades.map { it.getContractClarificationType() }.filterNotNull().distinct()
                // The state is set before rebuild(), so this rebuild already publishes
                // numOfTrades.
                finishRequest(RequestState.SUCCEEDED)
                rebuild()
            }
        }
    }

    /** The service hands each trades request's listener to its subscribers. */
    override fun addListener(listener: AggTradeDataService.TradesListener) {
        requestListeners.add(listener)
    }

    /** The web socket's single sign-on failed: the pending request of this screen gets no reply. */
    override fun onStateChanged(service: BaseWebSocketService, theState: BaseWebSocketService.State, type: WebSocketConnection.ErrorType?) {
        // Acts only on a single sign-on error, and only when the service passed this
        // subscription's own listener to addListener().
        if (theState == BaseWebSocketService.State.ERROR && type == WebSocketConnection.ErrorType.SSO && requestListeners.contains(tradesListener)) {
            runOnUi {
                // A request that already finished or was cancelled keeps its state.
                if (pendingRequestId != null) {
                    finishRequest(RequestState.FAILED_SSO)
                }
            }
        }
    }

    /**
     * Shared end of a request: later replies fail the id check, and the timer can no longer mark
     * the request long.
     */
    private fun finishRequest(state: RequestState) {
        pendingRequestId = null
        handler.removeCallbacks(longRequestTask)
        requestState.value = state
    }

    private fun requestLinks() {
        LinksCache.getInstance().requestLinks(LinkType.STATEMENTS_AND_TAX, object : LinkAvailabilityListener {
            override fun onLinks(links: Map<String, List<LinkInfo>>) {
                val link = LinksCache.findFirstLink(LinkType.STATEMENTS_AND_TAX.getCode(), links)
                if (link != null) {
                    // Only a link that was found is published; otherwise statementsLink keeps its
                    // previous value.
                    runOnUi { statementsLink.value = link }
                }
            }

            override fun onError(error: String?) {
                CommonUtils2.logError("$logTag: statements link failed: $error")
            }
        })
    }

    //
    // date range, sort, filters and grouping
    //

    fun selectDateRange(range: PreCreatedDateRange, interval: Pair<Date, Date>) {
        // The range and interval are stored before requestData() reads dateInterval, so the fetch
        // uses the cut interval.
        val limited = limitRange(range, interval)
        customDateRangeTitle = null
        selectedDateRange.value = range
        dateInterval.value = limited
        requestData()
    }

    /**
     * Sets the range and interval without fetching; the caller decides when to request.
     */
    fun setInitialDateRange(range: PreCreatedDateRange, interval: Pair<Date, Date>) {
        selectedDateRange.value = range
        dateInterval.value = limitRange(range, interval)
    }

    /**
     * Several accounts at once may look back seven days at most; a longer range is cut and the user
     * is told.
     */
    private fun limitRange(range: PreCreatedDateRange, interval: Pair<Date, Date>): Pair<Date, Date> {
        // Ranges allowed for several accounts are never cut, and the check is skipped while
        // singleAccount is still unset before the first request. Example: MONTH_TO_DATE on the
        // 20th spans 19 days, which is above 7, so the start moves to exactly 7 days before the
        // end. toDays() truncates, so a span of 7 days 23 hours counts as 7 and is kept.
        if (singleAccount.value == false && !range.getAllowedForMultiAccount()) {
            val days = TimeUnit.MILLISECONDS.toDays(interval.second.time - interval.first.time)
            if (days > MAX_MULTI_ACCOUNT_DAYS) {
                // Carries the range that was cut, and consumeLimitMessage() resets it.
                limitMessageFlow.value = range
                return Pair(Date(interval.second.time - TimeUnit.DAYS.toMillis(MAX_MULTI_ACCOUNT_DAYS)), interval.second)
            }
        }
        return interval
    }

    fun setSortType(type: SortType, silent: Boolean) {
        sortType.value = type
        rebuild()
        if (!silent) {
            // Only a non-silent change emits the type as the scroll signal; consumeScrollSignal()
            // resets it.
            scrollSignalFlow.value = type
        }
    }

    fun initFilters(newFilters: Set<FilterTradesViewModel.TradeFilter>, reload: Boolean) {
        filters.value = newFilters
        hasActiveFilters.value = newFilters.isNotEmpty()
        // With reload, the trades are fetched again from the service; otherwise the current
        // snapshot is filtered again.
        if (reload) {
            requestData()
        } else {
            rebuild()
        }
    }

    fun updateFilters(newFilters: Set<FilterTradesViewModel.TradeFilter>) {
        // Filters that the filter screen does not show (symbol, order id) stay when it sends its set.
        val kept = filters.value.orEmpty().filter { !it.type.showOnFiltersScreen }
        // toSet() merges duplicates by equals, so a filter that is both kept and sent again
        // appears once.
        filters.value = (kept + newFilters).toSet()
        hasActiveFilters.value = filters.value!!.isNotEmpty()
        rebuild()
    }

    fun removeFilter(filter: FilterTradesViewModel.TradeFilter) {
        filters.value = filters.value.orEmpty() - filter
        hasActiveFilters.value = filters.value!!.isNotEmpty()
        rebuild()
    }

    fun clearFilters() {
        filters.value = emptySet()
        hasActiveFilters.value = false
        rebuild()
    }

    fun applySwitches(switches: List<TradeFiltersAdapter.SwitchItem>?, firstLoad: Boolean) {
        switches?.forEach { item ->
            when (item.id) {
                UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.id -> groupByAccount = item.checked
                UnlimitedTradesGroupingType.GROUP_BY_ID.id -> groupPartialFills = item.checked
            }
        }
        // On the first load, before any snapshot, only the flags are set. The rows are built when
        // the trades arrive.
        if (!firstLoad || rawTrades.isNotEmpty()) {
            rebuild()
        }
    }

    /**
     * The symbols the symbol search offers: those of the loaded trades, sorted and comma separated.
     */
    fun symbolSearchSymbols(): String = rawTrades.mapNotNull { it.getSymbol() }
        .filter { it.isNotEmpty() }
        .distinct()
        .sorted()
        .joinToString(",")

    /**
     * The symbols currently filtered, comma separated, for the symbol search screen.
     */
    fun symbolSearchFilter(): String = filters.value.orEmpty()
        .filter { it.type == FilterTradesViewModel.TradeFilterType.SYMBOL }
        .joinToString(",") { it.name }

    /**
     * The symbol search returned its choice: the symbols, comma separated (empty: none).
     */
    fun applySearchResult(result: String?) {
        // Replaces every symbol filter and keeps all other filters. For example, " AAPL, ,IBM"
        // gives the symbols AAPL and IBM, and an empty result removes every symbol filter.
        val symbols = result.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val others = filters.value.orEmpty().filter { it.type != FilterTradesViewModel.TradeFilterType.SYMBOL }
        filters.value = (others + symbols.map { FilterTradesViewModel.TradeFilter(it, FilterTradesViewModel.TradeFilterType.SYMBOL) }).toSet()
        hasActiveFilters.value = filters.value!!.isNotEmpty()
        rebuild()
    }

    //
    // list building
    //

    private fun rebuild() {
        val activeFilters = filters.value.orEmpty()
        val filtered = rawTrades.filter { FilterTradesViewModel.TradeFilterType.matches(it, activeFilters) }
        // A missing sort falls back to most recent. Kotlin's sortedBy is stable, so trades with
        // equal keys keep the order the service sent.
        val sorted = when (sortType.value ?: SortType.MOST_RECENT) {
            SortType.MOST_RECENT -> filtered.sortedByDescending { it.getTradeTimeMillis() }
            SortType.LEAST_RECENT -> filtered.sortedBy { it.getTradeTimeMillis() }
            SortType.SYMBOL_ASC -> filtered.sortedBy { it.getSymbol().orEmpty() }
            SortType.SYMBOL_DESC -> filtered.sortedByDescending { it.getSymbol().orEmpty() }
        }
        val items = ArrayList<IUnlimitedTradeItem>()
        dateHeaders.clear()
        rowHeaders.clear()
        // groupBy keeps keys in the order they first appear, so accounts and days follow the
        // chosen sort. With a symbol sort, each day's block sits where that day's first trade
        // fell. Without account grouping, a single entry with an empty account id holds all
        // trades.
        val byAccount: Map<String, List<AggTrade>> = if (groupByAccount) {
            sorted.groupBy { it.getAccountId().orEmpty() }
        } else {
            mapOf("" to sorted)
        }
        for ((accountId, accountTrades) in byAccount) {
            if (groupByAccount) {
                items.add(AccountHeaderItem("account:$accountId", accountId))
            }
            // Days are keyed by the medium date text of the default locale. That text is also the
            // header label and part of the header id.
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            for ((day, dayTrades) in accountTrades.groupBy { dateFormat.format(it.getTradeTime()) }) {
                val header = DateHeaderItem(
                    "date:$accountId:$day",
                    day,
                    if (pnlUnavailable.value == true) Double.NaN else dayTrades.sumOf { it.realizedPnl },
                    pnlCurrency
                )
                dateHeaders[day] = header
                items.add(header)
                // The rows added for this day are the tail of items from firstRow on. Each of
                // them, including the fills of open groups, is mapped to this header.
                val firstRow = items.size
                addTradeRows(items, dayTrades, day)
                items.subList(firstRow, items.size).filterIsInstance<UnlimitedTradeItem>().forEach { rowHeaders[it] = header }
            }
        }
        items.add(FooterItem("footer", true))
        // the count stays unknown (unset, the screen hides it) until a snapshot arrived
        if (requestState.value == RequestState.SUCCEEDED) {
            numOfTrades.value = filtered.size
        }
        val totalPnl = filtered.sumOf { it.realizedPnl }
        // An empty result gives NaN rather than 0.
        pnl.value = if (filtered.isEmpty()) Double.NaN else totalPnl
        val traded = filtered.sumOf { Math.abs(it.netAmount) }
        // The percentage is the P&L over the total absolute net amount. For example, a P&L of 50
        // over net amounts 1000 and -1500 gives 50*100/2500 = 2. A total of zero gives NaN instead
        // of a division by zero.
        pnlPercent.value = if (traded == 0.0) Double.NaN else totalPnl * 100.0 / traded
        // trades holds only the trade rows, while tradesFlow holds every row, including headers
        // and the footer.
        trades.value = items.filterIsInstance<UnlimitedTradeItem>()
        tradesFlow.value = items
    }

    /**
     * Adds the rows of one day: the fills of one order become one header row, expanded on demand.
     */
    private fun addTradeRows(items: MutableList<IUnlimitedTradeItem>, dayTrades: List<AggTrade>, day: String) {
        if (!groupPartialFills) {
            dayTrades.forEach { items.add(UnlimitedTradeItem.fromTradeData(it, false, day)) }
            return
        }
        for ((orderId, orderTrades) in dayTrades.groupBy { it.orderId }) {
            // An order id of 0 is treated as no order, so such trades are never grouped. An order
            // with a single fill also stays a plain row.
            if (orderTrades.size == 1 || orderId == 0L) {
                orderTrades.forEach { items.add(UnlimitedTradeItem.fromTradeData(it, false, day)) }
                continue
            }
            val groupId = "group:$orderId"
            val expanded = expandedTradeIds.contains(groupId)
            val fills = orderTrades.map { UnlimitedTradeItem.fromTradeData(it, true, day) }
            // The group row stands for all of the order's fills. The fills follow it only while
            // its group id is in expandedTradeIds.
            items.add(UnlimitedTradeItem.aggregate(fills, groupId, expanded, day))
            if (expanded) {
                items.addAll(fills)
            }
        }
    }

    override fun onTradeCollapse(tradeId: String) {
        // A header row was tapped: its fills open or close.
        if (!expandedTradeIds.remove(tradeId)) {
            expandedTradeIds.add(tradeId)
        }
        rebuild()
    }

    override fun onTradeExpand(tradeId: String) {
        // A trade row was tapped: its details open.
        val trade = rawTrades.firstOrNull { it.getTradeId() == tradeId } ?: return
        tradeResultFlow.value = TradeRecord(trade.json.toString(), HashMap(codeDescriptions))
    }

    /**
     * The identity lookup comes first, because with account grouping the day-text map may hold
     * another account's header. The day text is the fallback for rows that are not from the latest
     * rebuild.
     */
    override fun findDateHeader(item: UnlimitedTradeItem): DateHeaderItem? = rowHeaders[item] ?: dateHeaders[item.dateString]

    private fun runOnUi(action: () -> Unit) {
        // Runs the action right away when already on the main thread, so it takes effect before
        // the call returns; otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    companion object {
        const val LONG_REQUEST_MS = 5000L
        const val MAX_MULTI_ACCOUNT_DAYS = 7L

        @JvmStatic
        fun defaultDateRange(): PreCreatedDateRange = PreCreatedDateRange.TODAY

        /**
         * Day of the year in the default calendar; for example, 1 February is 32.
         */
        private fun dayOfYear(date: Date): Int = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_YEAR)
    }
}
