package atws.activity.screenersv2.list

import app.wrapper.RecordHourglassState
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.SelectionAdapter
import state.StateFactory
import state.StateFlow
import utils.RequestState
import viewport.DefaultViewPortDataHolder
import viewport.ViewPortAware

/**
 * ViewModel of the screener list: wraps [ScreenerListSubscriptionLogic] and exposes its state.
 */
class ScreenerListViewModel(
    private val mdHourGlassState: StateBoundSubscription.ProgressState,
    viewPortDataHolder: ViewPortAware = DefaultViewPortDataHolder(),
    private val listener: ScreenerListener = NoOpListener()
) : ScreenerListSubscriptionLogic.ListUpdateListener, ViewPortAware by viewPortDataHolder, ScreenerListAdapter.ContractClickListener {
    private val title = StateFactory.create<String?>(null)
    private var subscriptionLogic: ScreenerListSubscriptionLogic? = null
    private val requestState = StateFactory.create(RequestState.Queued)
    private val rows = StateFactory.create<List<IScreenerListItem>>(emptyList())
    private var notifier: SelectionAdapter? = null
    private val totalCount = StateFactory.create<String?>(null)
    private val pageIndex = StateFactory.create(1)
    private val sortColumn = StateFactory.create<String?>(null)
    private val hasMore = StateFactory.create(false)
    private val footerState = StateFactory.create<ScreenerListConstants?>(null)
    private val detailState = StateFactory.create<RecordHourglassState?>(null)
    private val indexById = mutableMapOf<String, Int>()
    private var items = mutableListOf<IScreenerListItem>()

    public fun setNotifier(notifier: SelectionAdapter) {
        this.notifier = notifier
    }

    public fun subscribe() {
        subscriptionLogic?.show()
    }

    public fun refresh() {
        subscriptionLogic?.subscribe()
    }

    public fun start(
        params: IScreenerListSubscriptionLogicParams,
        subscribe: Boolean,
        show: Boolean
    ) {
        // Calling start again is ignored while a logic exists. Only release clears it, so start
        // can build a new one only after release.
        if (this.subscriptionLogic != null) return

        val logic = ScreenerListSubscriptionLogic(params)
        this.subscriptionLogic = logic
        // The listener is attached only after subscribe, so this view model only hears state
        // changes that arrive after that point.
        if (subscribe) logic.subscribe()
        logic.setListener(this)
        if (show) logic.show()
    }

    public fun clearNotifier() {
        notifier = null
    }

    public fun applyFilter(filter: ScreenerFilter) {
        subscriptionLogic?.setSelectedFilter(filter)
    }

    /**
     * Updates for ids missing from the last built row list are dropped. The position comes from
     * indexById, which always matches items.
     */
    override fun onItemUpdated(item: IScreenerListItem) {
        indexById[item.id]?.let {
            items[it] = item
            notifier?.onPositionSelected(it)
        }
    }

    public fun pause() {
        subscriptionLogic?.refreshIfChanged()
    }

    public fun resume() {
        subscriptionLogic?.hide()
    }

    public fun unsubscribe() {
        subscriptionLogic?.unsubscribe()
    }

    public fun stop() {
        subscriptionLogic?.reloadSnapshot()
    }

    public fun release() {
        val logic = subscriptionLogic ?: return
        logic.unsubscribe()
        subscriptionLogic = null
    }

    public fun search(text: String) {
        subscriptionLogic?.saveCustomScreener(text)
    }

    public fun getSelectedScannerName() = subscriptionLogic?.getCustomScannerSnapshotDirectionId()

    override fun onSortRequested(columnId: String) {
        subscriptionLogic?.let { logic ->
            if (logic.toggleColumnSort(columnId)) listener.onChanged()
        }
    }

    override fun isEnabled(): Boolean {
        return false
    }

    /**
     * An unknown row id leaves the detail state unchanged.
     */
    override fun onContractClick(rowId: String) {
        subscriptionLogic?.getRecordByRowId(rowId)?.let { record ->
            detailState.value = RecordHourglassState(record, mdHourGlassState)
        }
    }

    override fun onStateChanged() {
        // After release there is no logic, so late callbacks do nothing.
        val logic = subscriptionLogic ?: return
        when (logic.getRequestState()) {
            RequestState.Ongoing -> requestState.value = RequestState.Ongoing
            RequestState.Finished -> {
                requestState.value = RequestState.Finished
                val newRows = logic.buildRowsWithFooter()
                // indexById is rebuilt from newRows so each id maps to its position in the new
                // list. If ids repeat, the later position wins.
                indexById.clear()
                indexById.putAll(newRows.mapIndexed { idx, item -> item.id to idx })
                // The list is replaced before notifyDataSetChanged, so the adapter reads the new
                // rows.
                items = newRows
                notifier?.notifyDataSetChanged()
                rows.value = logic.buildColumnCells()
                title.value = logic.getColumnWidthData()
                pageIndex.value = logic.pinnedColumnCount2
                sortColumn.value = logic.getResultsText()
                totalCount.value = logic.getGeneratedAtText()
                hasMore.value = logic.hasNoRows()
                footerState.value = ScreenerListConstants()
            }
            RequestState.Failed -> requestState.value = RequestState.Failed
            else -> Unit
        }
    }

    public fun getRows(): StateFlow<List<IScreenerListItem>> = rows

    public fun getItems() = items

    public fun getContracts() = subscriptionLogic?.getRecordIds()

    public fun getCurrentRequestState() = subscriptionLogic?.getRequestState()

    public fun getRequestState(): StateFlow<RequestState> = requestState

    public fun getTitle(): StateFlow<String?> = title

    public fun getTotalCount(): StateFlow<String?> = totalCount

    public fun getPageIndex(): StateFlow<Int> = pageIndex

    public fun getSortColumn(): StateFlow<String?> = sortColumn

    public fun getHasMore(): StateFlow<Boolean> = hasMore

    public fun getFooterState(): StateFlow<ScreenerListConstants?> = footerState

    public fun getDetailState(): StateFlow<RecordHourglassState?> = detailState

    public interface ScreenerListener {
        public fun onChanged()
    }

    public fun getFilter(): ScreenerFilter? = subscriptionLogic?.getSelectedFilter()

    public fun clearDetailState() {
        detailState.value = null
    }

    /**
     * Resetting to null lets the next Finished state publish a new footer value.
     */
    public fun clearFooterState() {
        footerState.value = null
    }

    public class NoOpListener : ScreenerListener {
        public override fun onChanged() {}
    }
}
