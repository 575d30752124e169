/*
 * Keeps a filterable, selectable list of contract items built from records and publishes it as a
 * state snapshot. Construction hands the records for the given conids to the watcher, whose
 * unexpired-records callback feeds addRecords; that builds the items, reapplies the filter and
 * ends loading. itemRefs owns one mutable holder per item id, and the filtered map reuses those
 * same holders, so an edit made through either map shows in both. Each change copies the previous
 * state value, and submitSelected passes the selected records to the listener.
 */
package atws.activity.contractselector

import atws.activity.orders.orderconditions.ConditionCellManager
import atws.shared.util.BaseUIUtil
import control.Control
import control.ContractProvider
import control.FixTagChangesSet
import control.Record
import app.ixrarix.IxraRixSubscriptionLogic
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import state.MutableState
import observable.State
import state.StateFactory.mutableStateOf
import selector.AccountMenuSubscription
import selector.AuthorizationCallback
import contractselector.ContractSelectorSubscriptionParams
import selector.TradePageCounterItem
import utils.OrderUiUtils

class ContractSelectorModel(params: ContractSelectorSubscriptionParams, additionalMktDataFlagsProvider: ItemsProvider, listener: SelectionListener) : ContractSelectorAdapter.OnContractSelectedListener, ContractProvider {

    private val listener: SelectionListener
    val recordsWatcher: IxraRixSubscriptionLogic

    /**
     * Maps each item id (the record's conidExch value) to a holder whose item is replaced on every
     * change; recordToItemId lets record callbacks find that holder.
     */
    private val itemRefs: MutableMap<String, TradePageCounterItem> = mutableMapOf()
    private val recordToItemId: MutableMap<Record, String> = mutableMapOf()
    private lateinit var filteredItemIdToItemRefMap: MutableMap<String, TradePageCounterItem>
    /**
     * Counts selected items among those that pass the filter; allSelected is true when it equals
     * the filtered size.
     */
    private var selectedCount = 0
    private var selectAll = false
    private var filter = ""
    private val mutableState: MutableState<AuthorizationCallback>
    val state: State<AuthorizationCallback> get() = mutableState

    private val flags = FlagSet(*ConditionCellManager.mktDataFlags(), MarketDataField.tag19, MarketDataField.tag478, MarketDataField.tag17)

    override fun getContractInfo(): FlagSet = flags

    override fun onRecordEvent(record: Record, ignored: FixTagChangesSet?) {
        BaseUIUtil.runOnUiThread { updateRecord(record) }
    }

    /**
     * The id must be in itemRefs, or the !! throws. Example: with 3 visible items and 2 selected,
     * selecting the third raises selectedCount to 3, so allSelected becomes true.
     */
    override fun onItemSelected(id: String) {
        val item = itemRefs[id]!!.item
        val wasSelected = item.isSelected
        val isSelected = !wasSelected
        if (!wasSelected) {
            selectedCount++
        } else {
            selectedCount--
        }
        itemRefs[id]!!.item = item.copy(isSelected = isSelected)
        mutableState.value = mutableState.value.copy(items = collectItems(), allSelected = selectedCount == filteredItemIdToItemRefMap.size)
    }

    private fun collectItems() = filteredItemIdToItemRefMap.values.map { it.item }

    /**
     * Refreshes the display fields of the record's item and keeps its id and selection; the record
     * must have been added first.
     */
    private fun updateRecord(record: Record) {
        val id = recordToItemId[record]!!
        val item = itemRefs[id]!!.item
        val symbol = OrderUiUtils.getDisplayNameOrFallback(record)
        val exchange = OrderUiUtils.getRoutingExchange(record)
        val companyName = record.companyName()
        val secType = record.secTypeObj()
        val s = item.copy(symbol = symbol, exchange = exchange, companyName = companyName, secType = secType)
        itemRefs[item.id]!!.item = s
        mutableState.value = mutableState.value.copy(items = collectItems())
    }

    private fun handleNonExpiredRecords(records: List<Record>) {
        addRecords(records = records)
    }

    private fun applyFilter() {
        var selectedMatchedCount = 0
        // Matching is a case-insensitive substring test on symbol or company name, and a blank
        // filter keeps everything. Example: filter "ap" keeps symbol "AAPL" but drops an item
        // whose symbol is null and whose company name is "Microsoft".
        filteredItemIdToItemRefMap = itemRefs.filter { (_, value) ->
            val matchesFilter = filter.isBlank() || value.item.symbol?.lowercase()?.contains(filter) == true || value.item.companyName?.lowercase()?.contains(filter) == true
            if (matchesFilter && value.item.isSelected) {
                selectedMatchedCount++
            }
            matchesFilter
        }.toMutableMap()
        // Selections hidden by the filter stay set on their items but are left out of this count.
        selectedCount = selectedMatchedCount
    }

    private fun getSelectedRecords(): List<Record> {
        // Walks every record, not just the visible ones, so items selected before a filter hid
        // them are still returned.
        return recordToItemId.map { (record, itemId) ->
            val item = itemRefs[itemId]!!
            if (item.item.isSelected) {
                record
            } else {
                null
            }
        }.filterNotNull()
    }

    fun submitSelected() {
        val selectedRecords = getSelectedRecords()
        if (selectedRecords.isEmpty()) return

        listener.onSubmit(selectedRecords)
    }

    fun setFilter(newFilter: String) {
        val filter = newFilter.lowercase()
        // The incoming text is lowercased before the comparison, so a change of case alone skips
        // the refilter; the stored term stays lowercase for applyFilter.
        if (this.filter == filter) return
        this.filter = filter
        applyFilter()
        mutableState.value = mutableState.value.copy(items = collectItems(), allSelected = selectedCount == filteredItemIdToItemRefMap.size, menu = AccountMenuSubscription())
    }

    fun addRecords(records: List<Record>) {
        // A conid that is already present gets a new unselected item that replaces its holder, and
        // the earlier record still maps to the same id.
        records.forEach {
            val conid = it.conidExch()
            val symbol = OrderUiUtils.getDisplayNameOrFallback(it)
            val exchange = OrderUiUtils.getRoutingExchange(it)
            val companyName = it.companyName()
            val secType = it.secTypeObj()

            val item = SelectableContractItem(
                id = conid,
                isSelected = false,
                symbol = symbol,
                exchange = exchange,
                companyName = companyName,
                secType = secType
            )
            val e = TradePageCounterItem(item)
            itemRefs[conid] = e
            recordToItemId[it] = conid
        }
        applyFilter()
        mutableState.value = mutableState.value.copy(loading = false, items = collectItems(), allSelected = false, menu = null)
        // selectAll is set while watching is active, so records that arrive after startWatching
        // are subscribed here.
        if (selectAll) {
            updateWatchedRecords(needSubscribe = true)
        }
    }

    fun clearSelection() {
        mutableState.value.menu = null
    }

    fun toggleSelectAll() {
        val isSelected = !mutableState.value.allSelected
        // Applies only to visible items; items hidden by the filter keep their selection.
        selectedCount = if (isSelected) filteredItemIdToItemRefMap.size else 0
        mutableState.value = mutableState.value.copy(allSelected = isSelected)
        filteredItemIdToItemRefMap.keys.forEach {
            filteredItemIdToItemRefMap[it]!!.item = itemRefs[it]!!.item.copy(isSelected = isSelected)
        }
        mutableState.value = mutableState.value.copy(items = collectItems())
    }

    fun startWatching() {
        selectAll = true
        recordsWatcher.onResume()
        // While loading there are no records yet, so subscription happens later in addRecords
        // because selectAll is already set.
        if (mutableState.value.loading) return

        updateWatchedRecords(needSubscribe = true)
    }

    fun stopWatching() {
        selectAll = false
        recordsWatcher.onPause()
        if (mutableState.value.loading) return

        updateWatchedRecords(needSubscribe = false)
    }

    /**
     * Subscribes or unsubscribes every known record and sends only those whose call returned true;
     * when none did, nothing is sent.
     */
    private fun updateWatchedRecords(needSubscribe: Boolean) {
        val updatedRecords = recordToItemId.keys.toList().mapNotNull {
            if (if (needSubscribe) {
                    it.subscribe(this, true)
                } else {
                    it.unsubscribe(this, true)
                }
            ) {
                it
            } else {
                null
            }
        }
        if (updatedRecords.isNotEmpty()) {
            Control.instance().sendRecordsList(updatedRecords)
        }
    }

    init {
        recordsWatcher = IxraRixSubscriptionLogic(object : IxraRixSubscriptionLogic.ExpiryListener {
            override fun onUnexpiredRecords(nonExpiredRecords: List<Record>) {
                handleNonExpiredRecords(nonExpiredRecords)
            }
        })
        flags.addAll(additionalMktDataFlagsProvider.items)
        val state = AuthorizationCallback(loading = true, items = listOf(), allSelected = false, menu = null)
        this.mutableState = mutableStateOf(state)
        this.listener = listener
        // Started last, after state and listener are assigned, because the expiry callback reaches
        // addRecords, which reads mutableState.
        recordsWatcher.start(params.conids.map { Control.instance().getRecord(it) })
    }

    interface SelectionListener {
        fun onSubmit(records: List<Record>)
    }

    interface ItemsProvider {
        val items: List<Int>
    }
}
