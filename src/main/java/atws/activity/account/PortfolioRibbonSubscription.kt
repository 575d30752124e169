/*
 * Holds the portfolio ribbon's view state in a MutableStateFlow and rebuilds its element lists
 * each time PortfolioTotalsManager delivers a partition. Partition and visibility callbacks are
 * posted to the UI thread. Each rebuild fills either the portrait drop-down list together with the
 * static element map, or the landscape/tablet list, chosen by isPortraitAndNotTablet. The dynamic
 * metrics and their order come from a persisted config, read in init and again in reloadOrdering.
 * One-shot events are published through state copies, and the clear methods null them again after
 * the UI has consumed them.
 */
package atws.activity.account

import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.AccountSummaryData
import portfolio.Partition

class PortfolioRibbonSubscription(key: BaseSubscription.SubscriptionKey) :
        StateBoundSubscription(key),
        PortfolioTotalsManager.PortfolioTotalsListener,
        PortfolioRibbonAdapter.RibbonListener {

    /**
     * Changes are published by assigning a copy to value, which notifies collectors. The clear
     * methods instead set fields on the current value in place, which emits nothing.
     */
    internal val state: MutableStateFlow<PortfolioRibbonViewState>
    /**
     * Stays null until the first partition arrives; while it is null, both builders write empty
     * lists.
     */
    private var partitionData: AccountSummaryData? = null
    /**
     * Holds only the non-static items listed as visible in the persisted config, in the config's
     * order.
     */
    private var orderedDataList: List<PortfolioRibbonData>
    /**
     * Static items do not depend on the config; in portrait mode they go into
     * staticPortraitElementMap.
     */
    private val staticData: List<PortfolioRibbonData>

    init {
        val currentState = initialState()
        state = MutableStateFlow(currentState)

        // this is an optimization
        // we cache the ordered data so that we don't have to filter through the list of values on each partition update
        orderedDataList = loadOrderedRibbonData()

        staticData = PortfolioRibbonData.all().filter { it.isStatic }
    }

    fun getState(): StateFlow<PortfolioRibbonViewState> = state

    override fun onSubscribe() {
        // Registers for every flag the data adapters report, plus "af"; items whose adapter
        // returns no flag are dropped by mapNotNull.
        PortfolioTotalsManager.addListener(
                this,
                PortfolioRibbonData.all().mapNotNull { it.partitionAllocationDataAdapter.flag() } + "af"
        )
    }

    override fun onPartitionUpdated(partition: Partition) = BaseTwsPlatform.runOnUiThread { onPartitionLoaded(partition) }

    /**
     * The visible value itself is ignored; any visibility change publishes a
     * ClearPendingDialogAction event.
     */
    override fun onVisibilityUpdated(visible: Boolean) = BaseTwsPlatform.runOnUiThread {
        clearEnabledState()
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.removeListener(this)
    }

    private fun initialState(): PortfolioRibbonViewState {
        val userPersistentSettings = UserPersistentStorage.getSettings()
        // Only the drop-down open flag is restored, and it defaults to closed when there are no
        // settings. The lists start empty, and portrait mode is assumed until setExpanded changes
        // it.
        return PortfolioRibbonViewState(
                isDropDownListOpened = userPersistentSettings?.isDropDownListOpened ?: false,
                portraitDropDownList = emptyList(),
                staticPortraitElementMap = emptyMap(),
                landScapeTabletList = emptyList(),
                isPortraitAndNotTablet = true,
                toggleDropDownEvent = null,
                ribbonVisibilityChangedEvent = null,
                ribbonElementsReorderedEvent = null
        )
    }

    //
    // data loading related methods
    //

    private fun onPartitionLoaded(partition: Partition) {
        partitionData = partition.accountSummary
        // Only the list for the current mode is rebuilt; the other list keeps its old contents
        // until setExpanded switches modes.
        if (state.value.isPortraitAndNotTablet) {
            buildVisibleElements()
        } else {
            buildCollapsedElements()
        }
    }

    private fun clearEnabledState() {
        state.value = state.value.copy(
            ribbonVisibilityChangedEvent = ClearPendingDialogAction()
        )
    }

    //
    // edit state actions
    //

    private fun loadOrderedRibbonData(): List<PortfolioRibbonData> {
        // With no settings or no stored config, the list is empty, so only static, NLV/P&L and
        // funds-on-hold elements can appear.
        val userPersistentSettings = UserPersistentStorage.getSettings() ?: return emptyList()
        val visibilityModel = userPersistentSettings.getManageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") ?: return emptyList()

        val all: Collection<PortfolioRibbonData> = PortfolioRibbonData.all()
        val dynamicItems = all.filter { !it.isStatic && visibilityModel.visibleItemIdList.contains(it.id) }

        // Maps each visible id to its position; for example, ["b","a"] gives b→0 and a→1, so "b"
        // sorts before "a". If an id repeats, toMap keeps its last index.
        val ordersMap = visibilityModel.visibleItemIdList.mapIndexed { index, s -> s to index }.toMap()
        return dynamicItems.sortedWith(PartitionOrderComparator(ordersMap))
    }

    fun clearPendingDialog() {
        // Changes the current value in place, so no new state is emitted.
        state.value.ribbonElementsReorderedEvent = null
    }

    override fun onToggleRequested() {
        // In landscape or tablet mode, toggle requests from cells are ignored.
        if (state.value.isPortraitAndNotTablet) {
            toggleExpanded()
        }
    }

    fun clearPendingAlert() {
        state.value.ribbonVisibilityChangedEvent = null
    }

    fun toggleExpanded() {
        val shouldOpen = !state.value.isDropDownListOpened
        // With no settings, nothing is persisted, but the state still flips.
        UserPersistentStorage.getSettings()?.setDropDownListOpened(shouldOpen)
        state.value = state.value.copy(
            isDropDownListOpened = shouldOpen,
            toggleDropDownEvent = ToggleDropDownEvent()
        )
    }

    fun clearPendingSnack() {
        state.value.toggleDropDownEvent = null
    }

    fun reloadOrdering() {
        //swap ribbon tiles config
        orderedDataList = loadOrderedRibbonData()
        // The reorder event and the rebuild are bracketed by setBatchUpdate(false) and
        // setBatchUpdate(true).
        setBatchUpdate(false)
        // The event is set through a state copy, so a new value is emitted, and the lists are rebuilt.
        state.value = state.value.copy(ribbonElementsReorderedEvent = AccountHelper())
        if (state.value.isPortraitAndNotTablet) {
            buildVisibleElements()
        } else {
            buildCollapsedElements()
        }
        setBatchUpdate(true)
    }

    override fun getSubscriptionName(): String = "PortfolioRibbonSubscription"

    /**
     * isExpanded is stored as isPortraitAndNotTablet, so true selects the portrait drop-down build
     * and false selects the landscape/tablet build.
     */
    fun setExpanded(isExpanded: Boolean) {
        // nothing to rebuild if the mode stays the same
        if (state.value.isPortraitAndNotTablet == isExpanded) {
            return
        }
        // The flag is set through a state copy first, and the state copy in the build call carries it
        // into the emitted value.
        state.value = state.value.copy(isPortraitAndNotTablet = isExpanded)
        if (state.value.isPortraitAndNotTablet) {
            buildVisibleElements()
        } else {
            buildCollapsedElements()
        }
    }

    private fun buildVisibleElements() {
        val elements = mutableListOf<IRibbonElement>()
        val staticElementMap: MutableMap<String, RibbonElement> = mutableMapOf()
        // Without partition data, both the list and the map are written empty.
        partitionData?.let {
            for (data in staticData) {
                val value = data.partitionAllocationDataAdapter.data(it) ?: ""
                // A value that is empty or whitespace is skipped unless the item opts in through
                // visibleWhenValueIsEmpty; a null value from the adapter is treated as "".
                if (value.trim().isNotEmpty() || data.visibleWhenValueIsEmpty()) {
                    val ribbonElem = RibbonElement(
                            portfolioRibbonData = data,
                            value = value,
                            accountAnnotateData = it.accountAnnotateDataMap[data.partitionAllocationDataAdapter.flag()],
                            isPlaceHolder = false
                    )
                    staticElementMap[data.id] = ribbonElem
                }
            }

            var lastRegularElem: RibbonElement? = null
            for (data in orderedDataList) {
                val accountRibbonData = data.partitionAllocationDataAdapter.data(it) ?: ""
                if (accountRibbonData.trim().isNotEmpty() || data.visibleWhenValueIsEmpty()) {
                    lastRegularElem = RibbonElement(
                            portfolioRibbonData = data,
                            value = accountRibbonData,
                            accountAnnotateData = it.accountAnnotateDataMap[data.partitionAllocationDataAdapter.flag()],
                            isPlaceHolder = false
                    )
                    elements.add(lastRegularElem)
                }
            }
            //add gap container when there are more than 4 items and their number is odd
            if (elements.count() > 4 && elements.count() % 2 == 1) {
                lastRegularElem?.let {
                    elements.add(it.copy(isPlaceHolder = true))
                }
            }
        }
        // The static map is replaced together with the list.
        state.value = this.state.value.copy(
            portraitDropDownList = elements,
            staticPortraitElementMap = staticElementMap
        )
    }

    private fun buildCollapsedElements() {
        val elements = mutableListOf<IRibbonElement>()
        partitionData?.let {
            // The NLV value comes from UNFORMATTED_NET_LIQUIDATION, but its annotation is looked
            // up with the NET_LIQUIDATION flag.
            val nlvAndPnlElement = RibbonNlvAndPnlMetricsElement(
                    nlvValue = PortfolioRibbonData.UNFORMATTED_NET_LIQUIDATION.partitionAllocationDataAdapter.data(it) ?: "",
                    nlvAccountAnnotateData = it.accountAnnotateDataMap[PortfolioRibbonData.NET_LIQUIDATION.partitionAllocationDataAdapter.flag()],
                    dailyPnlValue = PortfolioRibbonData.DAILY_PNL.partitionAllocationDataAdapter.data(it) ?: "",
                    dailyPnlPercValue = PortfolioRibbonData.DAILY_PNL_PCT.partitionAllocationDataAdapter.data(it) ?: "",
                    realizedPnlPercValue = PortfolioRibbonData.REALIZED_PNL.partitionAllocationDataAdapter.data(it) ?: "",
                    unrealizedPnlPercValue = PortfolioRibbonData.UNREALIZED_PNL.partitionAllocationDataAdapter.data(it) ?: ""
            )
            // Uses the same empty-value rule as the regular metrics and yields null when the
            // element is hidden.
            val fundsOnHold: IRibbonElement? = run {
                val data = PortfolioRibbonData.FUNDS_ON_HOLD
                val value = data.partitionAllocationDataAdapter.data(it) ?: ""
                if (value.trim().isNotEmpty() || data.visibleWhenValueIsEmpty()) {
                    RibbonFundsOnHoldElement(
                            portfolioRibbonData = data,
                            value = value,
                            accountAnnotateData = it.accountAnnotateDataMap[data.partitionAllocationDataAdapter.flag()]
                    )
                } else {
                    null
                }
            }

            // Uses the same filter as the portrait build, but with no placeholder padding and no
            // static elements.
            val ribbonData = orderedDataList.map { data ->
                val accountRibbonData = data.partitionAllocationDataAdapter.data(it) ?: ""
                if (accountRibbonData.trim().isNotEmpty() || data.visibleWhenValueIsEmpty()) {
                    RibbonElement(
                            portfolioRibbonData = data,
                            value = accountRibbonData,
                            accountAnnotateData = it.accountAnnotateDataMap[data.partitionAllocationDataAdapter.flag()],
                            isPlaceHolder = false
                    )
                } else {
                    return@map null
                }
            }.filterNotNull()

            // The order is fixed: the NLV/P&L cell first, then funds on hold if present, then the
            // dynamic metrics in config order.
            elements.add(nlvAndPnlElement)
            if (fundsOnHold != null) {
                elements.add(fundsOnHold)
            }
            elements.addAll(ribbonData)
        }

        // Only the landscape/tablet list is replaced; the portrait list and map are kept.
        state.value = this.state.value.copy(landScapeTabletList = elements)
    }
}
