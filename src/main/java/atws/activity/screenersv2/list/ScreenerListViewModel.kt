/*
 * Owns at most one ScreenerListSubscriptionLogic, created by start and dropped by release, and
 * forwards lifecycle, filter, search and sort calls to it; with no logic they do nothing. As the
 * logic's listener it copies finished results into observable state fields and into items, and
 * tells the attached SelectionAdapter to redraw. Single-row updates replace one entry in place
 * through an id-to-position map. Contract clicks post a RecordHourglassState to detailState, which
 * keeps it until clearDetailState.
 */
package atws.activity.screenersv2.list

import app.grid.ColumnWidthData
import app.wrapper.RecordHourglassState
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.SelectionAdapter
import atws.shared.ui.recyclertable.celladapter.ITableCell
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
    val title = StateFactory.create<ColumnWidthData?>(null)
    private var subscriptionLogic: ScreenerListSubscriptionLogic? = null
    val requestState = StateFactory.create(RequestState.Queued)
    val rows = StateFactory.create<List<ITableCell>>(emptyList())
    private var notifier: SelectionAdapter? = null
    val totalCount = StateFactory.create<String?>(null)
    val pageIndex = StateFactory.create(1)
    val sortColumn = StateFactory.create<String?>(null)
    val hasItems = StateFactory.create(false)
    val footerState = StateFactory.create<ScreenerListConstants?>(null)
    val detailState = StateFactory.create<RecordHourglassState?>(null)
    /**
     * Maps row id to its index in items. It is rebuilt on every finished request, so changes for
     * ids missing from the current list are dropped.
     */
    private val indexById = mutableMapOf<String, Int>()
    var items = mutableListOf<IScreenerListItem>()
        private set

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
        // A second start is ignored, params included, until release clears the logic.
        if (this.subscriptionLogic != null) return

        val logic = ScreenerListSubscriptionLogic(params)
        this.subscriptionLogic = logic
        if (subscribe) logic.subscribe()
        // The listener is attached after the optional subscribe and before the optional show.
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
     * Example: if id "A" sits at index 3, items[3] is replaced and only position 3 is reported to
     * the notifier.
     */
    override fun onItemChanged(item: IScreenerListItem) {
        indexById[item.id]?.let {
            items[it] = item
            notifier?.onPositionSelected(it)
        }
    }

    public fun pause() {
        subscriptionLogic?.refreshIfCriteriaChanged()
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
        // Clearing the reference lets a later start build a fresh logic.
        val logic = subscriptionLogic ?: return
        logic.unsubscribe()
        subscriptionLogic = null
    }

    public fun search(text: String?) {
        subscriptionLogic?.saveCustomScreener(text)
    }

    public fun getSelectedScannerName() = subscriptionLogic?.getCustomScannerSnapshotDirectionId()

    /**
     * The listener hears about the sort only when toggleColumnSort reports a change.
     */
    override fun onSortRequested(columnId: String) {
        subscriptionLogic?.let { logic ->
            if (logic.toggleColumnSort(columnId)) listener.onChanged()
        }
    }

    override val isEnabled: Boolean
        get() = false

    /**
     * An unknown row id leaves detailState unchanged.
     */
    override fun onContractClick(rowId: String) {
        subscriptionLogic?.getRecordByRowId(rowId)?.let { record ->
            detailState.value = RecordHourglassState(record, mdHourGlassState)
        }
    }

    override fun onStateChanged() {
        val logic = subscriptionLogic ?: return
        // Ongoing and Failed only update requestState; Finished also reloads rows and every
        // derived field.
        when (logic.getRequestState()) {
            RequestState.Ongoing -> requestState.value = RequestState.Ongoing
            RequestState.Finished -> {
                requestState.value = RequestState.Finished
                val newRows = logic.getVisibleRows()
                indexById.clear()
                // The map is rebuilt before items is replaced and the notifier is called, so
                // positions looked up afterwards match the new list.
                indexById.putAll(newRows.mapIndexed { idx, item -> item.id to idx })
                items = newRows
                notifier?.notifyDataSetChanged()
                rows.value = logic.createHeaderCells()
                title.value = logic.getColumnWidthData()
                pageIndex.value = logic.pinnedColumnCount
                sortColumn.value = logic.getResultsText()
                totalCount.value = logic.getGeneratedAtText()
                hasItems.value = logic.hasNoRows()
                // A new instance on every finish; it stays set until clearFooterState.
                footerState.value = ScreenerListConstants()
            }
            RequestState.Failed -> requestState.value = RequestState.Failed
            else -> Unit
        }
    }

    public fun getContracts() = subscriptionLogic?.getRecordIds()

    public fun getCurrentRequestState() = subscriptionLogic?.getRequestState()

    public interface ScreenerListener {
        public fun onChanged()
    }

    public fun getFilter(): ScreenerFilter? = subscriptionLogic?.getSelectedFilter()

    public fun clearDetailState() {
        detailState.value = null
    }

    public fun clearFooterState() {
        footerState.value = null
    }

    /**
     * Default listener, used when none is passed to the constructor.
     */
    public class NoOpListener : ScreenerListener {
        public override fun onChanged() {}
    }
}
