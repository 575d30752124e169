/*
 * Loads one stored quote page, shows its quotes as rows in a single DefaultEditorPresenter2 group,
 * and keeps the rows current from live market-data records. Each stored quote gets a random local
 * id, and two maps link those ids to the stored items and to their records. Record events arrive
 * here, and each one replaces its matching row on the UI thread. Selection counts, loading, saving
 * and one-shot events reach the UI as StateFlows, and the UI resets each event with its clear
 * method. Saving turns the editor's current row order back into stored items and passes them, with
 * the edited name, to ManageWatchlistsInteractor.
 */
package atws.activity.quotes.edit2

import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.quote.QuotePersistentItem
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.activity.quotes.managewatchlist.ManageWatchlistsInteractor
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.quotes.simplified.InstrumentDescription
import atws.shared.persistent.LocalWatchlist
import atws.shared.ui.defaulteditorscreen.DefaultEditorPresenter2
import atws.shared.ui.defaulteditorscreen.HiddenEditorItem
import atws.shared.ui.defaulteditorscreen.IDefaultEditorItem
import atws.shared.ui.defaulteditorscreen.IDefaultEditorItem.ItemType
import atws.shared.ui.defaulteditorscreen.SelectableContractEditorItemWithLogo
import atws.shared.util.BaseUIUtil
import control.ContractProvider
import control.Control
import control.FixTagChangesSet
import control.Record
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import session.ActiveSession
import utils.StringCallback
import java.util.UUID

/**
 * One editing session for the page whose id equals pageIdOrName; as a ContractProvider it supplies
 * the column set requested for the subscribed records.
 */
class WatchlistEditorSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val pageIdOrName: String
) : StateBoundSubscription(key), ContractProvider {

    val watchlistManager = ManageWatchlistsInteractor()

    /**
     * Only visible items have a key here, so hidden rows never get record updates; if two stored
     * items return the same Record, the later local id overwrites the earlier one.
     */
    private lateinit var recordToLocalIdMap: MutableMap<Record, String>
    /**
     * Built in the page's stored order, and mutableMapOf keeps insertion order; hasUnsavedChanges
     * depends on that order to detect reordering.
     */
    private lateinit var initialLocalIdToQuotePersistentItemMap: MutableMap<String, QuotePersistentItem>
    private lateinit var originalPageName: String
    /**
     * Starts equal to originalPageName and changes only through setCurrentPageName.
     */
    private lateinit var currentPageNameInEditor: String

    /**
     * Both listener callbacks recompute the counts, so any edit or bulk change in the presenter
     * refreshes the exposed count states.
     */
    private val editorScreen: DefaultEditorPresenter2 = DefaultEditorPresenter2(object : DefaultEditorPresenter2.EditorListener {
        override fun onRefresh() {
            updateSelectionCounts()
        }

        override fun onChangedAll() {
            updateSelectionCounts()
        }
    })

    /**
     * Stays true when loading is skipped or fails, which makes setRecordsSubscription do nothing,
     * since the maps may not exist then.
     */
    private val loadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val selectedCountState: MutableStateFlow<Int> = MutableStateFlow(0)
    private val totalCountState: MutableStateFlow<Int> = MutableStateFlow(0)
    private val allSelectedState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val emptyState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val savingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val watchlistNameState: MutableStateFlow<WatchlistName?> = MutableStateFlow(null)
    /**
     * For the event states below, null means there is no pending event; each holds its event until
     * the matching clear method runs.
     */
    private val noChangesState: MutableStateFlow<NoChangesEvent?> = MutableStateFlow(null)
    private val unsavedChangesState: MutableStateFlow<UnsavedChangesEvent?> = MutableStateFlow(null)
    private val errorState: MutableStateFlow<ErrorEvent?> = MutableStateFlow(null)
    private val maxItemsState: MutableStateFlow<MaxItemsEvent?> = MutableStateFlow(null)

    // ContractProvider - the condition columns plus the fields requested for the editor rows
    private val columnIds = FlagSet(
        *ConditionCellManager.conditionColumnIds(),
        MarketDataField.tag19,
        MarketDataField.tag478,
        MarketDataField.tag17,
        MarketDataField.tag18,
        MarketDataField.tag470,
        MarketDataField.tag565,
        MarketDataField.tag670,
        MarketDataField.tag660,
    )

    /**
     * The page is loaded while the object is being built, so the maps exist before any subscribe
     * call that follows a successful load.
     */
    init {
        loadData()
    }

    private fun loadData() {
        // The flag lives in the companion object, so all instances share it; a single skip
        // consumes it and leaves this instance loading with no maps.
        if (skipNextLoad) {
            skipNextLoad = false
            loadingState.value = true
            return
        }
        val store = ActiveSession.getPersistentStore()
        if (store == null) {
            loadingState.value = true
            return
        }
        // Only the page id is compared, not the name.
        val watchlist = store.quotePages().firstOrNull { it.getId() == pageIdOrName }
        if (watchlist == null) {
            loadingState.value = true
            return
        }
        buildLocalIdMaps(watchlist)
        updateEditorItems()
        // With a null name, both name fields stay uninitialized and no name state is sent.
        watchlist.getName()?.let {
            originalPageName = it
            currentPageNameInEditor = it
            watchlistNameState.value = WatchlistName(it)
        }
        // If the subscription was already active before the maps were built, it is run again so
        // the records now in the map get subscribed.
        if (isSubscribed()) {
            resubscribe()
        }
        updateSelectionCounts()
        loadingState.value = false
    }

    /**
     * Changes to selection alone do not count, because only the name and the row ids are compared.
     */
    private fun hasUnsavedChanges(): Boolean {
        // Check if page name changed
        if (originalPageName != currentPageNameInEditor) return true

        // Check if items were added, removed or reordered
        val currentLocalItems = editorScreen.getGroupItems(GROUP_ID)
        // Example: initial ids [a, b, c] against current [a, c] fail the size check; against [b,
        // a, c], index 0 gives b instead of a, so both cases report a change.
        if (initialLocalIdToQuotePersistentItemMap.size != currentLocalItems.size) return true
        initialLocalIdToQuotePersistentItemMap.entries.forEachIndexed { index, entry ->
            if (currentLocalItems[index].id != entry.key) return true
        }
        return false
    }

    fun getWatchlistNameState(): StateFlow<WatchlistName?> = watchlistNameState

    fun getSelectedCountState(): StateFlow<Int> = selectedCountState

    fun getTotalCountState(): StateFlow<Int> = totalCountState

    fun getEmptyState(): StateFlow<Boolean> = emptyState

    fun getLoadingState(): StateFlow<Boolean> = loadingState

    fun getSavingState(): StateFlow<Boolean> = savingState

    fun getAllSelectedState(): StateFlow<Boolean> = allSelectedState

    fun getMaxItemsState(): StateFlow<MaxItemsEvent?> = maxItemsState

    fun getUnsavedChangesState(): StateFlow<UnsavedChangesEvent?> = unsavedChangesState

    fun getErrorState(): StateFlow<ErrorEvent?> = errorState

    fun getNoChangesState(): StateFlow<NoChangesEvent?> = noChangesState

    override fun getContractInfo(): FlagSet = columnIds

    override fun getSubscriptionTag(): String = "WatchlistEditorSubscription"

    override fun subscribeRecords() = setRecordsSubscription(true)

    override fun unsubscribeRecords() = setRecordsSubscription(false)

    override fun onRecordEvent(record: Record, fixTagChangesSet: FixTagChangesSet?) {
        BaseUIUtil.runOnUiThread { updateRecordItem(record) }
    }

    fun getPageIdOrName(): String = pageIdOrName

    fun getEditorScreen(): DefaultEditorPresenter2 = editorScreen

    fun setCurrentPageName(newValue: String) {
        currentPageNameInEditor = newValue
    }

    /**
     * With exactly one row selected, that row is removed. Checking a row while every row is
     * selected sends MaxItemsEvent. Any other case calls removeLogoItemsFromGroup. isChecked is
     * read only in the second branch.
     */
    fun onSelectionToggled(isChecked: Boolean) {
        if (selectedCountState.value == 1){
            val item = editorScreen.getGroupItems(GROUP_ID).first {it.itemType == ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO && (it as SelectableContractEditorItemWithLogo).isSelected}
            editorScreen.removeItem(item.id, GROUP_ID, null, false, true)
        }else if (isChecked && selectedCountState.value == totalCountState.value) {
            maxItemsState.value = MaxItemsEvent()
        }else{
            editorScreen.removeLogoItemsFromGroup(GROUP_ID)
        }
    }

    fun refreshSelectionState() {
        // Inverts the all-selected flag: when every row is selected, all rows are cleared, and
        // otherwise all rows are selected.
        editorScreen.setGroupLogoSelected(GROUP_ID, !allSelectedState.value)
    }

    /**
     * Nothing is written here; an UnsavedChangesEvent asks the UI to confirm, and saveWatchlist
     * does the actual write.
     */
    fun requestSave() {
        if (!hasUnsavedChanges()) {
            noChangesState.value = NoChangesEvent()
            return
        }
        unsavedChangesState.value = UnsavedChangesEvent()
    }

    fun clearWatchlistNameState() {
        watchlistNameState.value = null
    }

    fun clearMaxItemsEvent() {
        maxItemsState.value = null
    }

    fun clearUnsavedChangesEvent() {
        unsavedChangesState.value = null
    }

    fun clearErrorEvent() {
        errorState.value = null
    }

    fun clearNoChangesEvent() {
        noChangesState.value = null
    }

    /**
     * Subscribes or unsubscribes each record, then sends the whole batch to Control once; an empty
     * map sends nothing.
     */
    private fun setRecordsSubscription(subscribe: Boolean) {
        if (loadingState.value) {
            return
        }
        val records = recordToLocalIdMap.keys.toList()
        if (records.isNotEmpty()) {
            for (record in records) {
                if (subscribe) {
                    record.subscribe(this, true)
                } else {
                    record.unsubscribe(this, true)
                }
            }
            Control.getInstance().sendRecordsList(records)
        }
    }

    fun saveWatchlist() {
        // Stops a second save while one is in progress; both callbacks reset savingState on the UI
        // thread.
        if (savingState.value) {
            return
        }
        savingState.value = true
        val id = pageIdOrName
        val newName = currentPageNameInEditor
        // Each row id is a local id from buildLocalIdMaps, so this lookup turns the editor's
        // current order back into stored quote items.
        val quotePersistentItems = editorScreen.getCurrentList().map { editorInstrumentItemWithLogo ->
            requireNotNull(initialLocalIdToQuotePersistentItemMap[editorInstrumentItemWithLogo.id])
        }
        val callback = object : StringCallback {
            override fun onResult(result: Any?) {
                BaseUIUtil.runOnUiThread() {
                    savingState.value = false
                    // On success, a NoChangesEvent is sent.
                    noChangesState.value = NoChangesEvent()
                }
            }

            override fun onError2(msg: String?) {
                BaseUIUtil.runOnUiThread() {
                    savingState.value = false
                    // A null error message ends the save without sending an error event.
                    if (msg != null) {
                        errorState.value = ErrorEvent(msg)
                    }
                }
            }
        }
        watchlistManager.editWatchlist(id, newName, quotePersistentItems, callback)
    }

    /**
     * Counts only selectable rows. Example: three selectable rows with two selected, plus one
     * hidden row, give selected 2, total 3, allSelected false and empty false. An empty group
     * gives allSelected true, because 0 equals 0.
     */
    private fun updateSelectionCounts() {
        var selectedCount = 0
        var itemsCount = 0
        editorScreen.getGroupItems(GROUP_ID).forEach {
            when (it.itemType) {
                ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO -> {
                    itemsCount++
                    if ((it as SelectableContractEditorItemWithLogo).isSelected) {
                        selectedCount++
                    }
                }
                else -> {}
            }
        }

        selectedCountState.value = selectedCount
        allSelectedState.value = itemsCount == selectedCount
        emptyState.value = itemsCount == 0
        totalCountState.value = itemsCount
    }

    /**
     * Returns the stored items of the selected rows, in their current group order.
     */
    fun getSelectedLocalItems(): List<QuotePersistentItem> {
        val retList : MutableList<QuotePersistentItem> = mutableListOf()
        editorScreen.getGroupItems(GROUP_ID).forEach {
            when(it.itemType){
                // Hidden items are not selectable
                ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO -> if((it as SelectableContractEditorItemWithLogo).isSelected){
                    retList.add(requireNotNull(initialLocalIdToQuotePersistentItemMap[it.id]))
                }
                else -> {}
            }
        }
        return retList
    }

    companion object {
        private const val GROUP_ID = "WATCHLIST_EDITOR_GROUP"

        /**
         * Read and reset by loadData and shared by every instance.
         */
        private var skipNextLoad = false

        fun setSkipNextLoad(value: Boolean) {
            skipNextLoad = value
        }

        // Helper extension functions to access private properties from companion object
        private fun WatchlistEditorSubscription.updateEditorItems() {
            val editorScreen = editorScreen
            val initialLocalIdToQuotePersistentItemMap = initialLocalIdToQuotePersistentItemMap

            val items = initialLocalIdToQuotePersistentItemMap.map { (localId, persistentItem) ->
                if (persistentItem.getRowType().isHidden()) {
                    HiddenEditorItem(localId, GROUP_ID)
                } else {
                    // The record is used to check the security type and to build the description
                    // and the logo contract id.
                    val record = Control.getInstance().getRecord(persistentItem.getConIdExText())
                    // Excluded security types are shown as hidden items
                    if (SecurityType.isExcluded(SecurityType.fromCode(record.secType()))) {
                        HiddenEditorItem(localId, GROUP_ID)
                    }else{
                        SelectableContractEditorItemWithLogo(
                            id = localId,
                            groupId = GROUP_ID,
                            instrumentDescription = InstrumentDescription.fromRecord(record),
                            conIdForLogo = record.getConId(),
                            isSelected = false
                        )
                    }
                }
            }

            editorScreen.setEditorGroups(
                listOf(
                    DefaultEditorPresenter2.EditorGroup(
                        groupId = GROUP_ID,
                        initialItems = items,
                        header = null,
                        isMovable = true,
                        isEditable = true,
                        moveTarget = null
                    )
                )
            )
        }

        /**
         * Each load makes new UUIDs, so local ids from an earlier load never match the rebuilt
         * maps.
         */
        private fun WatchlistEditorSubscription.buildLocalIdMaps(managedLists: LocalWatchlist) {
            // Build local ids for the quote items in their initial order and map records
            // to those ids, so that record updates can be applied to the right items later.
            recordToLocalIdMap = mutableMapOf<Record, String>()
            initialLocalIdToQuotePersistentItemMap =
                mutableMapOf<String, QuotePersistentItem>()
            for (persistentItem in managedLists.quotes().filterIsInstance<QuotePersistentItem>()) {
                // Hidden items get no record, so they are left out of recordToLocalIdMap and never
                // subscribed.
                val record: Record? = if (!persistentItem.getRowType().isHidden()) {
                    Control.getInstance().getRecord(persistentItem.getConIdExText())
                } else {
                    //The item is hidden, no need to subscribe.
                    null
                }

                val localItemId = UUID.randomUUID().toString()
                if (record != null) {
                    recordToLocalIdMap[record] = localItemId
                }
                initialLocalIdToQuotePersistentItemMap[localItemId] = persistentItem
            }
        }

        private fun WatchlistEditorSubscription.updateRecordItem(contract: Record) {
            // Check if we can find initial edit position for the contract and
            // replace the data item in the adapter at that position.
            val localItemId = recordToLocalIdMap.get(contract) ?: return

            editorScreen.replaceItem(
                groupId = GROUP_ID,
                itemId = localItemId
            ) { item ->
                // Record data has arrived, filter out excluded contracts from the editor list.
                buildUpdatedItem(
                    itemId = localItemId,
                    it = contract,
                    item = item,
                )
            }
        }

        /**
         * A hidden row stays hidden, and a row whose record now has an excluded type becomes
         * hidden for good. Any other row is copied with only its description replaced, so its id
         * and selection stay the same.
         */
        private fun buildUpdatedItem(
            itemId: String,
            it: Record,
            item: IDefaultEditorItem
        ): IDefaultEditorItem {
            // below item is already filtered
            if (item.itemType == ItemType.HIDDEN_EDITOR_ITEM) return item
            if (SecurityType.isExcluded(SecurityType.fromCode(it.secType()))) {
                return HiddenEditorItem(itemId, GROUP_ID)
            }

            return (item as SelectableContractEditorItemWithLogo).copy(
                instrumentDescription = InstrumentDescription.fromRecord(it)
            )
        }
    }

    class WatchlistName(val watchlistName: String)

    class ErrorEvent(val message: String)

    class MaxItemsEvent

    class UnsavedChangesEvent

    class NoChangesEvent
}
