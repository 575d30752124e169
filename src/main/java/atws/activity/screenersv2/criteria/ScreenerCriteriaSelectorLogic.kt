/*
 * Holds the criteria selection and exposes it as state flows. The groups map holds one item group
 * per criterion of the asset class, and selectedIds keeps the selection order; every change ends
 * in publish, which rebuilds each tab's list. requestHistogram numbers each request per filter in
 * requestIds, so that onHistogram drops replies to older requests. It tracks unanswered network
 * requests in pendingIds and serves unexpired replies from a cache keyed by request body and
 * shared by all instances. One-shot events travel on the view state and are cleared in place by
 * the on… calls. Histograms load only after start; after release, every late reply is ignored.
 */
package atws.activity.screenersv2.criteria

import android.os.Parcelable
import app.screener.criteria.AttemptToAddCriteriaOverMaxLimitEvent
import app.screener.criteria.FiltersUpdatedEvent
import app.screener.criteria.OpenSearchPanelEvent
import app.screener.criteria.OrderTypeItem
import app.screener.criteria.ScreenerCriteria
import app.screener.criteria.ScreenerCriteriaFragmentParams
import app.screener.criteria.ScreenerCriteriaFragmentResult
import app.screener.criteria.ScreenerCriteriaItemGroup
import app.screener.criteria.ScreenerCriteriaListViewState
import app.screener.criteria.ScreenerCriteriaSelectorViewState
import app.webdata.ChartDataResponse
import app.webdata.ColumnTitles
import app.webdata.SelectorRequest
import atws.activity.screenersv2.criteria.list.ScreenerCriteriaAdapter
import atws.app.R
import atws.shared.util.BaseUIUtil
import java.math.BigDecimal
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToLong
import app.reserved.RequestStateEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import utils.RequestState
import kotlinx.parcelize.Parcelize
import resources.StringResources
import screenerapi.FactorsMetadataRequest
import selvetro.Filter
import selvetro.HistogramScreener
import selvetro.LocationKey
import selvetro.SelvetroManager
import utils.StringCallback

/**
 * Presenter of the criteria selector: one tab with the selected criteria, then one tab per filter
 * group of the asset class. Each selected criterion shows its filter panel with the histogram of
 * its values over the contracts that pass the current filters, and, on a multi-sort screen, its
 * factor panel. The custom screener metadata must be loaded before it is created.
 */
class ScreenerCriteriaSelectorLogic(
    private val params: ScreenerCriteriaFragmentParams,
    savedState: SavedState? = null
) : ScreenerCriteriaAdapter.CriteriaListener {

    /**
     * Enough to rebuild the selector: the selection as initial items, plus the open page, search
     * mode and search text; passed back through the constructor.
     */
    @Parcelize
    data class SavedState(
        val selection: List<ScreenerCriteriaInitialSelectionItem>,
        val selectedPage: Int,
        val isInSearchMode: Boolean,
        val searchText: String?
    ) : Parcelable

    val screenType: ScreenerCriteriaScreenType = params.screenerCriteriaScreenType

    private val manager = SelvetroManager.getInstance()
    /**
     * Read once at construction, so metadata loaded later is not seen by this instance.
     */
    private val metadata = manager.getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
    private val assetClassId = metadata.getOrCreateAssetClassId(params.selector)
    /**
     * Looked up with getValue by the ids that groups is keyed on, which throws for a missing id.
     */
    private val criteria: Map<String, Filter.Criterion> = metadata.getAssetClassBySelector(params.selector).filtersByKey
    /**
     * Only multi-sort screens load factors; elsewhere this is null, no group gets a factor panel,
     * and importanceOf returns IMPORTANT.
     */
    private val factors = if (screenType == ScreenerCriteriaScreenType.MULTI_SORT)
        manager.requirePredefinedFactorsByMetadataRequest(FactorsMetadataRequest(SelectorRequest(assetClassId))) else null
    /**
     * Tab 0 is the active tab; the rest are the metadata's filter groups that this asset class
     * has, in metadata order.
     */
    private val tabNames: List<String> = listOf(StringResources.getString(R.string.ACTIVE)) +
        metadata.filterGroups.filter { metadata.getAssetClassBySelector(params.selector).hasGroup(it) }

    /**
     * Insertion-ordered, so groups follow the order of the criteria map.
     */
    private val groups = LinkedHashMap<String, ScreenerCriteriaItemGroup>()
    /** Selected filter ids in the order they were selected. */
    private val selectedIds = mutableListOf<String>()
    /**
     * The newest request number per filter; deselecting also bumps it, so a reply still in flight
     * is dropped.
     */
    private val requestIds = HashMap<String, Int>()
    /**
     * Filters whose network request has not yet been answered; finishing waits until this is
     * empty.
     */
    private val pendingIds = HashSet<String>()
    private var implicitFilters = params.implicitFilters
    private var locations = params.locations
    private var searchText: String? = savedState?.searchText
    /**
     * Set once by release and never cleared; from then on onHistogram ignores every reply.
     */
    private var released = false

    /**
     * The saved page wins; otherwise tab 0 when the active group is preselected or is the only
     * tab, else the first group tab. For example, tabs Active, Price and Valuation without
     * preselection open on index 1.
     */
    val initialPage: Int = savedState?.selectedPage
        ?: if (params.preselectAllActiveGroup || tabNames.size == 1) ALL_ACTIVE_TAB_INDEX else ALL_ACTIVE_TAB_INDEX + 1
    private var selectedPage = initialPage

    /**
     * One flow per tab name, each starting with an empty list and no scroll event.
     */
    private val groupStates = tabNames.associateWith { MutableStateFlow(ScreenerCriteriaListViewState(emptyList(), null)) }
    /**
     * Starts with no active criteria, tab 0 and no events; only the search mode is restored.
     */
    private val _viewState = MutableStateFlow(
        ScreenerCriteriaSelectorViewState(0, ALL_ACTIVE_TAB_INDEX, tabNames, savedState?.isInSearchMode ?: false, null, null, null, null)
    )
    val viewState: StateFlow<ScreenerCriteriaSelectorViewState>
        get() = _viewState
    val currentState: ScreenerCriteriaSelectorViewState
        get() = _viewState.value

    init {
        // Every criterion gets a group up front, selected or not.
        criteria.values.forEach { groups[it.id] = createGroup(it) }
        val initialSelection = savedState?.selection ?: params.initialSelectionParams?.screenerCriteriaList.orEmpty()
        // Saved state takes precedence over the params' initial selection; items whose filter id
        // has no group are skipped. No histogram is requested here; start does that.
        initialSelection.forEach { item -> groups[item.filterId]?.let { select(it, item) } }
        publish(false)
    }

    /** The selected criteria with their filter values and factor weights. */
    val criteriaList: List<ScreenerCriteria>
        get() = selectedIds.mapNotNull { groups[it] }.map { group ->
            val factor = group.factorSortPanelItem?.takeIf { it.valueRange != FactorSortPanelItem.FactorDataValueRange.NO_PREFERENCE }
            // A factor is included only when a value preference was chosen, and the limits are the
            // criterion's Int limit values; criteria follow the selection order.
            ScreenerCriteria(
                group.filterId,
                group.toggleItem.label,
                factor?.factorId,
                factor?.let { weightOf(it) },
                criteria[group.filterId]?.limit.orEmpty().filterIsInstance<Int>().toSet(),
                filterValuesOf(group)
            )
        }

    /**
     * getValue throws for a name that is not a tab.
     */
    fun getGroupState(groupName: String): StateFlow<ScreenerCriteriaListViewState> = groupStates.getValue(groupName)

    /** The list of the selected criteria (the all-active tab). */
    val listState: StateFlow<ScreenerCriteriaListViewState>
        get() = groupStates.getValue(tabNames[ALL_ACTIVE_TAB_INDEX])

    private var finishing = false

    /**
     * Ends the selection: the saving event reports Ongoing while histograms of the criteria are
     * still loading, then Finished.
     */
    fun finishSelection() {
        finishing = true
        // Reports right away, so with nothing pending the event is Finished at once.
        reportFinishing()
    }

    private fun reportFinishing() {
        if (!finishing) return
        // Example: with two histograms pending, each publish reports Ongoing; the last reply
        // empties pendingIds and reports Finished. The flag is then cleared so later publishes
        // send no further events.
        val done = pendingIds.isEmpty()
        if (done) finishing = false
        _viewState.value = currentState.copy(
            savingRequestStateChangedEvent = RequestStateEvent(if (done) RequestState.Finished else RequestState.Ongoing)
        )
    }

    /** Loads the histograms of the selected criteria. */
    fun start() {
        // Gives every selected criterion a new request number.
        selectedIds.toList().forEach { requestHistogram(it) }
        publish(false)
    }

    fun release() {
        released = true
    }

    /**
     * The selection is saved through criteriaList, so it keeps the same order, filter values and
     * weights that the result carries.
     */
    fun buildSavedState() = SavedState(
        criteriaList.map { ScreenerCriteriaInitialSelectionItem.fromCriteria(it) },
        selectedPage,
        currentState.isInSearchMode,
        searchText
    )

    /** Filters and locations changed outside the selector: the histograms are loaded again. */
    fun updateFilters(filters: Map<String, String>, locationCodes: List<String>) {
        implicitFilters = filters
        locations = locationCodes
        // Both feed every histogram request, so all selected histograms are requested again.
        refreshHistograms()
    }

    fun applyScreenerSelection() {
        // The consumer clears this event with onFiltersUpdated.
        _viewState.value = currentState.copy(
            filtersUpdatedEvent = FiltersUpdatedEvent(ScreenerCriteriaFragmentResult(criteriaList, screenType))
        )
    }

    fun onPageSelected(position: Int) {
        // Only stored for buildSavedState; no state is published.
        selectedPage = position
    }

    fun onOpenSearchClick() {
        _viewState.value = currentState.copy(isInSearchMode = true, openSearchPanelEvent = OpenSearchPanelEvent())
    }

    fun onCloseSearchClick() {
        // Clearing the text makes publish show every criterion again and send each tab a
        // scroll-to-top event.
        searchText = null
        _viewState.value = currentState.copy(isInSearchMode = false)
        publish(true)
    }

    fun onSearchTextChanged(text: String) {
        searchText = text
        publish(true)
    }

    // The consumed events are cleared on the current state without emitting a new one.
    fun onOpenSearchPanel() {
        currentState.openSearchPanelEvent = null
    }

    fun onMaxCriteriaReached() {
        currentState.attemptToAddCriteriaOverMaxLimitEvent = null
    }

    fun onFiltersUpdated() {
        currentState.filtersUpdatedEvent = null
    }

    fun onSavingRequestStateChanged() {
        currentState.savingRequestStateChangedEvent = null
    }

    fun resetGroupPage(groupName: String) {
        // Clears the tab's scroll event in place; an unknown tab name does nothing.
        groupStates[groupName]?.value?.scrollToTopEvent = null
    }

    override fun onCriteriaSelected(criteriaId: String) {
        val group = groups[criteriaId] ?: return
        // Deselecting bumps the request number so a reply in flight is dropped, stops waiting for
        // it, and replaces the group with a fresh one, which discards its range and factor
        // choices. The other histograms then reload because the combined filters changed.
        if (group.toggleItem.isSelected) {
            selectedIds.remove(criteriaId)
            requestIds[criteriaId] = (requestIds[criteriaId] ?: 0) + 1
            pendingIds.remove(criteriaId)
            groups[criteriaId] = createGroup(criteria.getValue(criteriaId))
            refreshHistograms()
        } else if (selectedIds.size >= MAX_CRITERIA_COUNT) {
            _viewState.value = currentState.copy(attemptToAddCriteriaOverMaxLimitEvent = AttemptToAddCriteriaOverMaxLimitEvent())
        } else {
            // Adding a criterion loads only its own histogram.
            select(group, null)
            requestHistogram(criteriaId)
            publish(false)
        }
    }

    /** Shows or hides the filter panel next to the factor panel; a hidden panel filters nothing. */
    override fun onCriteriaIconClicked(filterId: String) {
        val group = groups[filterId] ?: return
        // Hiding the filter panel resets it to an empty range and clears its company count, so its
        // values leave the filters before the reload.
        val showFilter = !group.toggleItem.isFilterIconSelected
        group.toggleItem = group.toggleItem.copy(isFilterIconSelected = showFilter)
        if (!showFilter) {
            group.filterPanelItem = FilterPanelItem.fromValues(null, criteria.getValue(filterId))
            group.companyCountItem = group.companyCountItem.copy(count = null)
        }
        refreshHistograms()
    }

    override fun onRangeChanged(filterId: String, range: FilterPanelItem.ValueRange, allowFrom: Boolean, allowTo: Boolean) {
        val group = groups[filterId] ?: return
        group.filterPanelItem = group.filterPanelItem.copy(
            value = range,
            allowShowingFromValueInErrorState = allowFrom,
            allowShowingToValueInErrorState = allowTo
        )
        // Every selected histogram reloads, this one included, because each request carries all
        // selected criteria's values.
        refreshHistograms()
    }

    override fun onImportanceSelected(filterId: String, importance: FactorSortPanelItem.FactorDataImportance) {
        val group = groups[filterId] ?: return
        // Factor choices change no filter, so nothing reloads; a group without a factor panel
        // keeps null.
        group.factorSortPanelItem = group.factorSortPanelItem?.copy(importance = importance)
        publish(false)
    }

    override fun onValueRangeSelected(filterId: String, valueRange: FactorSortPanelItem.FactorDataValueRange) {
        val group = groups[filterId] ?: return
        group.factorSortPanelItem = group.factorSortPanelItem?.copy(valueRange = valueRange)
        publish(false)
    }

    override fun onPanelBound(filterId: String) {
        val panel = groups[filterId]?.filterPanelItem ?: return
        // Requested when a panel is shown with a stale snapshot, but only if it is selected and no
        // request for it is outstanding.
        if (!panel.isHistogramSnapshotUpToDate && filterId !in pendingIds && filterId in selectedIds) {
            requestHistogram(filterId)
        }
    }

    override fun findCriteria(filterId: String): FilterPanelItem? = groups[filterId]?.filterPanelItem

    /** Tries again the histograms that came without data. */
    override fun onNoDataClicked() {
        // Only criteria in the error state are requested again.
        selectedIds.filter { groups[it]?.filterPanelItem?.isError == true }.forEach { requestHistogram(it) }
        publish(false)
    }

    private fun createGroup(criterion: Filter.Criterion): ScreenerCriteriaItemGroup {
        val filterId = criterion.id
        // The column is the hint whose position equals the criterion's validation2; the factor is
        // the one whose filter is this criterion's id.
        val column = criterion.hint.find { it.position == criterion.validation2 }
        val factor = factors?.factorsById?.values?.find { it.filter == filterId }
        return ScreenerCriteriaItemGroup(
            filterId,
            criterion.limit.orEmpty().map { it.toString() }.toSet(),
            ScreenerCriteriaToggleItem(
                // the criterion's name: the column's names are the scanners that sort by it
                newId(), filterId, filterId,
                column?.descriptor?.description,
                factor != null, false, false,
                criterion.validation2
            ),
            FilterPanelItem.fromValues(null, criterion),
            factor?.let {
                // A new factor panel starts with no value preference and IMPORTANT, so it adds no
                // factor to criteriaList until a preference is picked.
                FactorSortPanelItem(newId(), filterId, it.factorId, FactorSortPanelItem.FactorDataValueRange.NO_PREFERENCE,
                    FactorSortPanelItem.FactorDataImportance.IMPORTANT)
            },
            CompanyCountItem(newId(), filterId, null),
            DividerItem(newId(), filterId)
        )
    }

    private fun select(group: ScreenerCriteriaItemGroup, initial: ScreenerCriteriaInitialSelectionItem?) {
        // The filter icon is on exactly when the restored panel has a value.
        val panel = FilterPanelItem.fromValues(initial?.filterRange, criteria.getValue(group.filterId))
        group.filterPanelItem = panel
        group.toggleItem = group.toggleItem.copy(isSelected = true, isFilterIconSelected = panel.value != null)
        val weight = initial?.factorWeight
        // A saved weight restores the factor only when it is non-zero and the factor id matches:
        // the sign picks higher or lower values, and the size picks the importance. For example, a
        // weight of -weightHigh gives LOWER_VALUE and VERY_IMPORTANT.
        group.factorSortPanelItem = group.factorSortPanelItem?.let { factor ->
            if (weight == null || weight == 0 || initial.factorId != factor.factorId) factor else factor.copy(
                valueRange = if (weight > 0) FactorSortPanelItem.FactorDataValueRange.HIGHER_VALUES else FactorSortPanelItem.FactorDataValueRange.LOWER_VALUE,
                importance = importanceOf(abs(weight))
            )
        }
        selectedIds.add(group.filterId)
    }

    /** The panel's values, unless the filter panel is hidden behind the factor panel. */
    private fun filterValuesOf(group: ScreenerCriteriaItemGroup): Map<String, String> =
        if (group.factorSortPanelItem == null || group.toggleItem.isFilterIconSelected) group.filterPanelItem.toFilterValueMap() else emptyMap()

    private fun buildFilters(): List<Filter.ValueFilter> {
        // The implicit filters come first, then each selected group's values in selection order; a
        // later value for the same code overwrites an earlier one.
        val values = LinkedHashMap(implicitFilters)
        selectedIds.mapNotNull { groups[it] }.forEach { values.putAll(filterValuesOf(it)) }
        return values.map { (code, value) -> Filter.ValueFilter(code, value) }
    }

    /** The filters changed, so every shown histogram is loaded again. */
    private fun refreshHistograms() {
        selectedIds.toList().forEach { requestHistogram(it) }
        publish(false)
    }

    private fun requestHistogram(filterId: String) {
        val group = groups[filterId] ?: return
        val requestId = (requestIds[filterId] ?: 0) + 1
        requestIds[filterId] = requestId
        // Marked stale before the answer, so onPanelBound will not request it again while it is in
        // flight.
        group.filterPanelItem = group.filterPanelItem.copy(isHistogramSnapshotUpToDate = false)
        val histogram = criteria.getValue(filterId).visibleInList
        // A criterion with no histogram is answered at once as no data.
        if (histogram == null) {
            onHistogram(filterId, requestId, null)
            return
        }
        val request = HistogramScreener(assetClassId, locations.map { LocationKey(it) }, buildFilters(), histogram)
        // Keyed by request body, so any instance that sends an identical request shares the entry.
        val cacheKey = request.body
        val cached = histogramCache[cacheKey]
        if (cached != null && cached.expiry.after(Date())) {
            // A cache hit is answered synchronously and never enters pendingIds.
            onHistogram(filterId, requestId, cached)
            return
        }
        pendingIds.add(filterId)
        manager.requestHistogram(request, object : StringCallback {
            override fun onResult(result: Any?) {
                val response = result as? ChartDataResponse
                if (response != null) {
                    // Only successful replies are cached; errors are requested again next time.
                    histogramCache[cacheKey] = response
                }
                // The callback can arrive on another thread; state is changed only on the UI
                // thread.
                BaseUIUtil.runOnUiThread { onHistogram(filterId, requestId, response) }
            }

            override fun onError2(errorCode: String?) {
                BaseUIUtil.runOnUiThread { onHistogram(filterId, requestId, null) }
            }
        })
    }

    /** A null or empty response shows the no-data state; replies of older requests are dropped. */
    private fun onHistogram(filterId: String, requestId: Int, response: ChartDataResponse?) {
        // A dropped reply leaves pendingIds alone: either the id was already removed, or a newer
        // request for it is still pending.
        if (released || requestIds[filterId] != requestId) return
        pendingIds.remove(filterId)
        val group = groups[filterId] ?: return
        val panel = group.filterPanelItem
        // An error also counts as up to date, so binding the panel does not re-request it;
        // onNoDataClicked retries.
        group.filterPanelItem = if (response == null || response.metrics.isEmpty()) {
            panel.copy(isError = true, isHistogramSnapshotUpToDate = true)
        } else {
            // The first data sets an open range from negative to positive infinity when the panel
            // had no value.
            panel.copy(
                histogramSnapshot = response,
                histogramSnapshotId = newId(),
                isHistogramSnapshotUpToDate = true,
                isError = false,
                value = panel.value ?: FilterPanelItem.ValueRange(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY)
            )
        }
        // The count becomes null on an error or empty reply.
        group.companyCountItem = group.companyCountItem.copy(count = response?.filteredTotal)
        publish(false)
    }

    /**
     * Rebuilds every tab's list: the first tab holds the selected criteria, the others their
     * group's criteria. In search mode only criteria whose label holds the search text are shown.
     */
    private fun publish(scrollToTop: Boolean) {
        // The pattern applies only in search mode with non-blank text, trimmed: "  pe " matches
        // labels containing "pe", ignoring case.
        val pattern = searchText?.takeIf { currentState.isInSearchMode && it.isNotBlank() }?.trim()
        tabNames.forEachIndexed { index, tabName ->
            val ids = if (index == ALL_ACTIVE_TAB_INDEX) selectedIds.toList()
            else criteria.values.filter { it.groupName == tabName }.map { it.id }
            val shown = ids.mapNotNull { groups[it] }
                .filter { pattern == null || it.toggleItem.label.contains(pattern, ignoreCase = true) }
            // Each group lays out its items; the flag is true for every shown group except the
            // last.
            val items = shown.flatMapIndexed { i, group -> group.buildItemList(i < shown.lastIndex) }
            val state = groupStates.getValue(tabName)
            // A tab keeps its pending scroll event unless a new one is sent.
            state.value = ScreenerCriteriaListViewState(items, if (scrollToTop) OrderTypeItem() else state.value.scrollToTopEvent)
        }
        _viewState.value = currentState.copy(activeCount = selectedIds.size)
        // Every publish also moves the finishing report forward.
        reportFinishing()
    }

    private fun importanceOf(weight: Int): FactorSortPanelItem.FactorDataImportance {
        val metadata = factors ?: return FactorSortPanelItem.FactorDataImportance.IMPORTANT
        // Example: a weight at least weightMed but below weightHigh gives IMPORTANT; below
        // weightMed gives SOMEWHAT_IMPORTANT.
        return when {
            weight >= metadata.weightHigh -> FactorSortPanelItem.FactorDataImportance.VERY_IMPORTANT
            weight >= metadata.weightMed -> FactorSortPanelItem.FactorDataImportance.IMPORTANT
            else -> FactorSortPanelItem.FactorDataImportance.SOMEWHAT_IMPORTANT
        }
    }

    /** Higher values weigh positive, lower values negative; the importance picks the size. */
    private fun weightOf(factor: FactorSortPanelItem): Int {
        // Called only for groups that have a factor panel, and those exist only when factors is
        // not null.
        val metadata = requireNotNull(factors)
        val weight = when (factor.importance) {
            FactorSortPanelItem.FactorDataImportance.SOMEWHAT_IMPORTANT -> metadata.weightLow
            FactorSortPanelItem.FactorDataImportance.IMPORTANT -> metadata.weightMed
            FactorSortPanelItem.FactorDataImportance.VERY_IMPORTANT -> metadata.weightHigh
        }
        // LOWER_VALUE negates the weight: IMPORTANT with lower values gives -weightMed.
        return if (factor.valueRange == FactorSortPanelItem.FactorDataValueRange.LOWER_VALUE) -weight else weight
    }

    /**
     * Random ids give each item and snapshot a distinct identity.
     */
    private fun newId() = UUID.randomUUID().toString()

    companion object {
        private const val ALL_ACTIVE_TAB_INDEX = 0
        // The selection refuses an eleventh criterion.
        private const val MAX_CRITERIA_COUNT = 10

        /** Histograms by request body, kept until their expiry. */
        private val histogramCache = ConcurrentHashMap<String, ChartDataResponse>()

        /** Forgets the loaded histograms, so a new screener session loads them again. */
        fun reset() {
            // Clears the cache for every instance, since it is shared.
            histogramCache.clear()
        }

        /** A filter value as the panels hold it; null when absent or not a number. */
        fun parseValue(criterion: Filter.Criterion, value: String?): Float? = value?.trim()?.toFloatOrNull()

        /** Whole numbers for integer, date (epoch days) and time (epoch seconds) criteria. */
        fun formatValue(criterion: Filter.Criterion, value: Float): String =
            if (criterion.inputValidation == Filter.InputValidation.INT || criterion.validation == true || criterion.defaultEnabled == true) {
                // roundToLong rounds half up: 2.5 becomes "3".
                value.roundToLong().toString()
            } else {
                // Going through the float's string avoids its binary expansion: 1000f gives
                // "1000.0", then 1E+3 after stripping, then "1000" as plain text; 2.50 gives
                // "2.5".
                BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
            }

        /** A histogram metric in the units of the filter values (millions or thousands). */
        fun toPixels(value: Float, criterion: Filter.Criterion): Float = when {
            // Millions are checked before thousands, so a criterion flagged with both is divided
            // by 1,000,000.
            criterion.getIsMillions() == true -> value / 1_000_000f
            criterion.isThousands == true -> value / 1_000f
            else -> value
        }
    }
}
