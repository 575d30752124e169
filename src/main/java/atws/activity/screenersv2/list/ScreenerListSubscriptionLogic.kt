/*
 * Drives a screener results list. It turns one of three kinds of setup parameters into column
 * definitions, filters and sort options, sends a factor or custom-scanner snapshot request, and
 * builds placeholder rows from the response. It then fills those rows as market data arrives
 * through the viewport tracker. show, setSelectedFilter, toggleColumnSort and
 * refreshIfCriteriaChanged rebuild snapshotContext from the current state and call startSnapshot,
 * which keys each request by its JSON body. Responses and market-data updates are posted to the UI
 * thread, where the row list and the three record maps are changed together and the listener hears
 * of state and row changes.
 */
package atws.activity.screenersv2.list

import android.text.Html
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.app.R
import app.table.TableCellData
import atws.shared.ui.recyclertable.celladapter.DefaultTableCell
import atws.shared.ui.recyclertable.celladapter.DefaultTableCellWithTicker
import atws.shared.ui.recyclertable.celladapter.DynamicColumnData
import atws.shared.ui.recyclertable.celladapter.HeaderTableCell
import atws.shared.ui.recyclertable.celladapter.IColumnData
import atws.shared.ui.recyclertable.celladapter.ITableCell
import atws.shared.ui.recyclertable.celladapter.PlaceholderColumnData
import atws.shared.ui.recyclertable.celladapter.HeaderPlaceholderCell
import atws.shared.ui.recyclertable.celladapter.PlaceholderCell
import atws.shared.ui.recyclertable.celladapter.RankColumnData
import atws.shared.ui.recyclertable.celladapter.RankCell
import atws.shared.ui.recyclertable.celladapter.SymbolExchangeTableCell
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.BaseUIUtil
import column.WebAppColumnsDescriptorWrapper
import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor
import com.google.gson.GsonBuilder
import control.DebugFlags
import control.FixTagChangesSet
import control.Record
import app.screener.criteria.ScreenerCriteria
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.properties.Delegates
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import resources.ResourceUtils
import screenerapi.CustomScannerResult
import app.webdata.FactorScoresResponse
import screenerapi.FactorsMetadataRequest
import screenerapi.RestRequest
import app.webdata.AssetClassId
import app.webdata.SelectorRequest
import selvetro.Factor
import selvetro.Filter
import selvetro.LocationKey
import selvetro.PredefinedSelvetro
import selvetro.ScreenerType
import selvetro.SelvetroManager
import tablecell.TableCellValue
import app.grid.ColumnWidthData
import utils.CollectionUtils
import utils.OrderUiUtils
import utils.PrefixedLogger2
import utils.RequestState
import utils.ResponseCallback
import viewport.ViewPortTracker

/**
 * Acts as both the data provider and the viewport listener of its own ViewPortTracker. The tracker
 * reads records and market-data flag sets from this class and reports record updates back through
 * notifyChanged.
 */
class ScreenerListSubscriptionLogic(
    private val params: IScreenerListSubscriptionLogicParams,
) : ViewPortTracker.DataProvider, ViewPortTracker.ViewPortListener {

    private val logger = PrefixedLogger2("ScreenerListSubscriptionLogic")
    /**
     * Every notification goes through a safe call on this field, so nothing is reported until
     * setListener supplies a listener.
     */
    private var listUpdateListener: ListUpdateListener? = null
    /**
     * Set by show and hide. While false, a response for the current request sets the state back to
     * Queued instead of applying results, and setSelectedFilter does not start a snapshot.
     */
    private var isVisible = false
    /**
     * The tracker is started either by subscribe when results already exist, or by
     * onRequestCompleted when a request finishes while this is true.
     */
    private var subscribed = false
    /**
     * Passing this twice makes this class both the source of records and the receiver of their
     * changes.
     */
    private val viewPortTracker = ViewPortTracker(params.subscriptionLogic, this, this)

    /**
     * Rows in response order. A row's position here is the value stored in recordToRowIndex and
     * the key in indexToRecord, so reset and the response handlers clear and fill these
     * collections together.
     */
    private val rowList = ArrayList<ScreenerRow>()
    /**
     * getVisibleRows appends this footer after the rows on every call, even when there are no
     * rows.
     */
    private val footerItem = GFISRow("GFIS")

    /**
     * Default head and tail columns for the selector's asset class. They are set by
     * selectorAssetLookup, which both setup paths call before rebuildColumns reads them.
     */
    private lateinit var headColumnDescriptors: Set<ColumnDescriptor>
    private lateinit var tailColumnDescriptors: Set<ColumnDescriptor>
    /**
     * Columns from the setup path. Saved screeners and themes fill only the head set, and
     * predefined metadata fills only the tail set.
     */
    private lateinit var extraHeadColumnDescriptors: Set<ColumnDescriptor>
    private lateinit var extraTailColumnDescriptors: Set<ColumnDescriptor>

    /**
     * notifyChanged looks rows up by the updated Record object, so updates for records outside the
     * current snapshot are ignored. Insertion order gives getRecordIds the row order.
     */
    private val recordToRowIndex = LinkedHashMap<Record, Int>()
    /**
     * Keyed by conidExch. If two records share that value, the later one replaces the earlier one
     * here, while both still get rows.
     */
    private val rowIdToRecord = LinkedHashMap<String, Record>()
    /**
     * Handed to the tracker by getRecords as the live map, not a copy.
     */
    private val indexToRecord = LinkedHashMap<Int, Record>()

    /**
     * Built by rebuildColumns. It holds a rank or start placeholder, then the instrument column,
     * the dynamic columns and an end placeholder. Every row and the header have exactly one cell
     * per entry, in this order.
     */
    private lateinit var columnDataList: List<IColumnData>
    private lateinit var columnWidthData: ColumnWidthData
    /**
     * Compared with params.callbackParams.factors by refreshParamsIfChanged. That method stores a
     * copy, so later changes to the provider's list are detected.
     */
    private var factorSources: List<ScreenerCriteria> = params.callbackParams.factors
    /**
     * The sorting flag set given to the tracker: allMktDataFlags plus each dynamic column's flag.
     * It is replaced on every rebuild.
     */
    private var columnMktDataFlags: FlagSet = FlagSet()
    private lateinit var columnMktDataFlagList: ArrayList<Int>
    /**
     * Holds the selected sort. Its items are refreshed from columnSelection in rebuildColumns, and
     * create reads its selected scanner for custom-scanner requests.
     */
    private val scannerSortController = ScannerSortState()
    private val columnSelection = ColumnSelection()

    /**
     * These five fields are set by whichever setup path init takes and are read by
     * ScreenerSnapshotParams.create. Predefined metadata fills implicitFilters and empties
     * filtersFromInitialData; the other path does the reverse.
     */
    private lateinit var selector: String
    private lateinit var locations: List<LocationKey>
    private lateinit var implicitFilters: List<ScreenerFilter>
    private lateinit var filtersFromInitialData: List<ScreenerFilter>
    private lateinit var factorsFromInitialData: List<FactorSnapshotRequest.Factor>

    /**
     * Keys are the JSON bodies of requests in flight. An entry is removed on success or failure,
     * and while it is present the identical request is not sent again.
     */
    private val snapshotRequests = LinkedHashMap<String, Boolean>()
    /**
     * Always 2 after rebuildColumns, covering the leading rank or placeholder column and the
     * instrument column. The notNull delegate throws if this is read before it is set, and init
     * sets it through rebuildColumns.
     */
    var pinnedColumnCount: Int by Delegates.notNull()
    /**
     * An extra filter added to the snapshot only when no other source already provides its code.
     */
    private var selectedFilter: ScreenerFilter? = null
    /**
     * Null when getSnapshotType found no request type; startSnapshot then marks the request
     * Failed.
     */
    private var snapshotContext: ScreenerSnapshotParams? = null
    /**
     * Starts Queued. It becomes Ongoing when a request is sent and Finished or Failed when the
     * current request answers, and it goes back to Queued if that answer arrives while the list is
     * hidden.
     */
    private var requestState: RequestState = RequestState.Queued
    private var resultsCountText: String? = null
    private var generatedAtText: String? = null
    /**
     * Only responses whose key equals this value are applied. Older responses just clear their
     * snapshotRequests entry.
     */
    private var pendingRequestKey: String? = null
    /**
     * Factor-score colors are computed once per factor response, looked up by conidExch in
     * notifyChanged, and cleared by reset.
     */
    private val colorRankManager = ColorRankManager()

    /**
     * Every branch ends in rebuildColumns, which initializes the lateinit column fields;
     * unsupported saved selvetro or themes throw IllegalArgumentException.
     */
    init {
        // Each branch casts params to the class matching itemType. If a params object reports a
        // type that does not match its class, the cast throws ClassCastException.
        when (params.itemType) {
            IScreenerListSubscriptionLogicParams.ItemType.FROM_PREDEFINED_METADATA ->
                applyPredefinedMetadata(params as FromPredefinedMetadataParams)
            IScreenerListSubscriptionLogicParams.ItemType.FROM_SAVED_SCREENER_DETAILS_RESPONSE -> {
                val response = (params as FromSavedScreenerDetailsParams).savedScreenerDetailsResponse
                require(ScreenerSelectionHelper.isSavedScreenerSupported(response)) { "Provided saved screener details must be supported" }
                // Saved screeners supply their own sort column, filters, factors and screener type
                // from the response.
                applyScreenerParams(
                    response.selector().name(),
                    response.locations(),
                    response.sortColumn(),
                    response.filters(),
                    response.factors(),
                    ScreenerType.fromResponse(response)
                )
            }
            IScreenerListSubscriptionLogicParams.ItemType.FROM_THEME_PARAMETERS -> {
                val response = (params as FromThemeParametersParams).themeParametersResponse
                require(ScreenerSelectionHelper.isThemeSupported(response)) { "Provided theme parameters must be supported" }
                // Themes carry no factors and are always treated as STANDARD, so scanner and
                // filter sort options are always collected for them.
                applyScreenerParams(
                    response.selector(),
                    response.locationCodes().map { LocationKey(it) },
                    response.sortId(),
                    response.filters(),
                    emptyList(),
                    ScreenerType.STANDARD
                )
            }
        }
    }

    /**
     * Returns a new list on each call, so callers can change it without touching rowList; the
     * footer is always last.
     */
    fun getVisibleRows(): MutableList<IScreenerListItem> {
        val items = ArrayList<IScreenerListItem>()
        items.addAll(rowList)
        items.add(footerItem)
        return items
    }

    /**
     * Clears rows, the three record maps and color ranks together, keeping row indices consistent.
     * Columns, requestState and snapshotRequests are left alone. startSnapshot calls this before
     * each new request.
     */
    fun reset() {
        resultsCountText = null
        generatedAtText = null
        rowList.clear()
        recordToRowIndex.clear()
        indexToRecord.clear()
        rowIdToRecord.clear()
        colorRankManager.reset()
    }

    /**
     * requireNotNull throws if no INSTRUMENT descriptor is registered. Only the descriptor's first
     * field is used.
     */
    fun createInstrumentCell(): DynamicColumnData {
        val descriptor = requireNotNull(WebAppColumnsDescriptorWrapper.byId("INSTRUMENT"))
        return DynamicColumnData.create(descriptor, descriptor.fields()[0])
    }

    /**
     * Exposed only after Finished, so callers never see the direction of a request still in
     * flight.
     */
    fun getCustomScannerSnapshotDirectionId(): String? =
        if (requestState == RequestState.Finished) snapshotContext?.customScannerSnapshotDirectionId else null

    fun getColumnWidthData(): ColumnWidthData = columnWidthData

    /**
     * Null until Finished. Ids follow row order because recordToRowIndex keeps insertion order.
     */
    fun getRecordIds(): List<String>? =
        if (requestState == RequestState.Finished) recordToRowIndex.keys.map { it.conid() } else null

    /**
     * Any factor from the initial data forces a factor snapshot. Without one, a criterion with a
     * factor weight also gives a factor snapshot; otherwise any sort option or a sortId gives a
     * custom-scanner snapshot. With no initial factors, no weighted criteria, no added sort
     * options and a null sortId, the result is null, so create returns null and startSnapshot
     * reports failure.
     */
    private fun getSnapshotType(): SnapshotType? {
        if (factorsFromInitialData.isEmpty()) {
            if (factorSources.any { it.factorWeight != null }) {
                return SnapshotType.FACTOR_SNAPSHOT
            }
            return if (columnSelection.hasCustomSort()) SnapshotType.CUSTOM_SCANNER_SNAPSHOT else null
        }
        return SnapshotType.FACTOR_SNAPSHOT
    }

    fun getSelectedFilter(): ScreenerFilter? = selectedFilter

    fun getGeneratedAtText(): String? = generatedAtText

    fun getRecordByRowId(rowId: String): Record? = rowIdToRecord[rowId]

    fun getResultsText(): String? = resultsCountText

    private fun getConidExch(record: Record): String = record.conidExch()

    fun getRequestState(): RequestState = requestState

    /**
     * ownerKey is the explicit sortId, or the asset class's default scanner when that is null; it
     * also serves as the scanner code for lookups. Sort options and columns are gathered first,
     * then rebuildColumns hands them to the sort controller, and only then is the scanner sort
     * selected.
     */
    fun applyScreenerParams(
        selector: String,
        locations: List<LocationKey>,
        sortId: String?,
        filterValues: List<Filter.ValueFilter>,
        factors: List<Factor.WeightedFactor>,
        screenerType: ScreenerType
    ) {
        this.selector = selector
        this.locations = locations
        implicitFilters = emptyList()
        // Must run before rebuildColumns, which reads the head and tail sets this fills.
        selectorAssetLookup(selector)
        val selvetro = SelvetroManager.getInstance()
        val webScreener = selvetro.getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
        val ownerKey = sortId ?: webScreener.getAssetClassBySelector(selector).defaultScanner
        val factorColumns = LinkedHashSet<ColumnDescriptor>()
        val filterColumns = LinkedHashSet<ColumnDescriptor>()
        columnSelection.sortId = ownerKey
        // Sort options from the scanner and the filters are added only for STANDARD selvetro.
        if (screenerType == ScreenerType.STANDARD) {
            // Every column of the owning scanner is shown, whether or not it can sort.
            val scanner = webScreener.findScreener(ownerKey)
            if (scanner != null) {
                for (scannerColumn in scanner.columns) {
                    filterColumns.add(scannerColumn.descriptor)
                }
            }
            // The owning scanner's own column is offered first as a sort option, ahead of any
            // filter's column.
            val sortColumn = webScreener.findScannerColumnByCode(ownerKey)
            if (sortColumn != null) {
                val descriptor = sortColumn.descriptor
                if (descriptor != null) {
                    columnSelection.addSortColumn(
                        descriptor.id(),
                        sortColumn.primaryName,
                        sortColumn.fallbackName,
                        sortColumn.preferred == true
                    )
                }
            }
        }
        // Every filter value becomes a ScreenerFilter even without a definition. A definition only
        // adds columns and possibly a sort option.
        val filterPairs = filterValues.map { filter ->
            val definition = webScreener.findFilterByCode(filter.code())
            if (definition != null) {
                // Only the first sortable column of a filter becomes a sort option
                var sortAdded = false
                for (sortColumn in definition.hint) {
                    val descriptor = sortColumn.descriptor
                    if (descriptor != null) {
                        if (screenerType == ScreenerType.STANDARD && !sortAdded) {
                            sortAdded = columnSelection.addSortColumn(
                                descriptor.id(),
                                sortColumn.primaryName,
                                sortColumn.fallbackName,
                                sortColumn.preferred == true
                            )
                        }
                        // Every hint column that has a descriptor is shown, even when it is not a
                        // sort option or the type is not STANDARD.
                        filterColumns.add(descriptor)
                    }
                }
            }
            ScreenerFilter(filter.code(), filter.value())
        }
        // The predefined factors are requested again for each factor with the same selector
        // request. A factor's id and weight are kept even when no definition matches.
        val factorPairs = factors.map { factor ->
            val predefinedFactors = selvetro.requirePredefinedFactorsByMetadataRequest(
                FactorsMetadataRequest(SelectorRequest(AssetClassId(selector)))
            )
            val factorDefinition = predefinedFactors.getFactor(factor.id())
            if (factorDefinition != null) {
                for (descriptor in factorDefinition.columns) {
                    factorColumns.add(descriptor)
                }
            }
            FactorSnapshotRequest.Factor(factor.id(), factor.weight())
        }
        filtersFromInitialData = filterPairs
        factorsFromInitialData = factorPairs
        // Factor columns come before filter columns. A descriptor found in both sets keeps its
        // factor position, because the LinkedHashSet ignores the second add.
        val descriptorColumns = LinkedHashSet<ColumnDescriptor>()
        descriptorColumns.addAll(factorColumns)
        descriptorColumns.addAll(filterColumns)
        extraHeadColumnDescriptors = descriptorColumns
        extraTailColumnDescriptors = emptySet()
        rebuildColumns()
        // Runs after rebuildColumns, so the controller already holds the sort items for ownerKey.
        scannerSortController.selectScannerSort(ownerKey)
    }

    /**
     * Only the first selector is used, and the metadata's filters become implicitFilters instead
     * of filters from initial data.
     */
    fun applyPredefinedMetadata(parameters: FromPredefinedMetadataParams) {
        val metadata = parameters.scannerData
        selector = metadata.selectors()[0].name()
        locations = metadata.locations()
        implicitFilters = metadata.filters().map { ScreenerFilter(it.code(), it.value()) }
        filtersFromInitialData = emptyList()
        selectorAssetLookup(selector)
        val factorColumns = LinkedHashSet<ColumnDescriptor>()
        val otherColumns = LinkedHashSet<ColumnDescriptor>()
        val factors = ArrayList<FactorSnapshotRequest.Factor>()
        // Each column is resolved by the hmds id in its position field. A column with both a
        // factor code and a weight becomes a factor column. Any other column is shown, and it
        // becomes a sort option when it has an ascending or descending id. sortId is overwritten
        // for each such column, so with sortable columns A then B the last one, B, decides it.
        CollectionUtils.iterate(metadata.columns()) { column: PredefinedSelvetro.FactorScreener ->
            val hmdsId = column.position
            val ascendingId = column.primaryName
            val descendingId = column.fallbackName
            val factorId = column.factorCode
            val factorWeight = column.factorWeight
            val descriptor = WebAppColumnsDescriptorWrapper.byHmdsId(hmdsId)
            if (descriptor != null) {
                if (factorId != null && factorWeight != null) {
                    factors.add(FactorSnapshotRequest.Factor(factorId, factorWeight))
                    factorColumns.add(descriptor)
                } else {
                    otherColumns.add(descriptor)
                    if (ascendingId != null || descendingId != null) {
                        columnSelection.sortId = column.sortId()
                        columnSelection.addSortColumn(
                            descriptor.id(),
                            ascendingId,
                            descendingId,
                            column.preferred == true
                        )
                    }
                }
            } else {
                // A column without a descriptor is skipped entirely, including any factor it
                // carries.
                logger.err("Could not find ColumnDescriptor for hmds id: $hmdsId")
            }
        }
        factorsFromInitialData = factors.map { FactorSnapshotRequest.Factor(it.id, it.weight) }
        extraHeadColumnDescriptors = emptySet()
        // Factor columns are placed before the other columns at the tail.
        val tailColumns = LinkedHashSet<ColumnDescriptor>()
        tailColumns.addAll(factorColumns)
        tailColumns.addAll(otherColumns)
        extraTailColumnDescriptors = tailColumns
        rebuildColumns()
        val sortId = columnSelection.sortId
        // sortId stays null when no non-factor column offered a sort, and then no scanner sort is
        // selected.
        if (sortId != null) {
            scannerSortController.selectScannerSort(sortId)
        }
    }

    /**
     * first throws NoSuchElementException when no default column configuration matches the asset
     * class code.
     */
    fun selectorAssetLookup(selector: String) {
        val descriptor = SelvetroManager.getInstance()
            .getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
        val assetClass = descriptor.getAssetClassBySelector(selector)
        val matchingConfig = descriptor.getDefaultColumns().first { it.assetClassCode == assetClass.assetClassInfo.code }
        headColumnDescriptors = OrderUiUtils.collectColumnDescriptors(matchingConfig.head)
        tailColumnDescriptors = OrderUiUtils.collectColumnDescriptors(matchingConfig.tail)
    }

    fun hasNoRows(): Boolean = rowList.isEmpty()

    /**
     * Starts a snapshot whenever the criteria changed, even while hidden. A result that arrives
     * while hidden only sets the state back to Queued.
     */
    fun refreshIfCriteriaChanged() {
        if (refreshParamsIfChanged()) {
            snapshotContext = ScreenerSnapshotParams.create(this)
            startSnapshot()
        }
    }

    /**
     * Only clears the flag. A request in flight keeps running, and its result sets the state back
     * to Queued.
     */
    fun hide() {
        isVisible = false
    }

    /**
     * The context is rebuilt only when the criteria changed or none exists yet. startSnapshot runs
     * on every show, so once the previous request has completed the same request is sent again; it
     * is skipped only while that request is still in flight.
     */
    fun show() {
        isVisible = true
        if (refreshParamsIfChanged() || snapshotContext == null) {
            snapshotContext = ScreenerSnapshotParams.create(this)
        }
        startSnapshot()
    }

    /**
     * The tracker starts here only when results already exist; otherwise onRequestCompleted starts
     * it.
     */
    fun subscribe() {
        subscribed = true
        if (requestState == RequestState.Finished) {
            viewPortTracker.start()
        }
    }

    fun unsubscribe() {
        subscribed = false
        viewPortTracker.stop()
    }

    /**
     * Any answer clears its key. Stale requests stop there. A failure while hidden sets the state
     * back to Queued without notifying, so the next show retries without showing an error.
     */
    private fun onRequestFailed(requestId: String) {
        snapshotRequests.remove(requestId)
        if (requestId != pendingRequestKey) return
        if (!isVisible) {
            requestState = RequestState.Queued
            return
        }
        requestState = RequestState.Failed
        listUpdateListener?.onStateChanged()
    }

    /**
     * The callback fills rows and maps before the texts and state are set. For example, 50
     * returned records out of 1200 symbols formats NUM_OF_NUM_RESULTS with 50 and 1200, and the
     * timestamp is local time as HH:mm:ss.
     */
    private fun onRequestCompleted(requestId: String, vecTotal: Int, totalSymbols: Int, callback: () -> Unit) {
        snapshotRequests.remove(requestId)
        if (requestId != pendingRequestKey) return
        if (!isVisible) {
            requestState = RequestState.Queued
            return
        }
        callback()
        resultsCountText = ResourceUtils.getString(R.string.NUM_OF_NUM_RESULTS, vecTotal, totalSymbols)
        generatedAtText = ResourceUtils.getString(
            R.string.GENERATED_AT_TIMESTAMP,
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault()))
        )
        requestState = RequestState.Finished
        listUpdateListener?.onStateChanged()
        // The tracker starts only after the new rows and maps exist, so getRecords returns the new
        // set.
        if (subscribed) viewPortTracker.start()
    }

    /**
     * Reuses the current context unchanged. Nothing is sent while the identical request is still
     * in flight.
     */
    fun reloadSnapshot() {
        startSnapshot()
    }

    /**
     * The debug flags skip the network and set the final state directly, leaving rows untouched.
     */
    fun startSnapshot() {
        if (DebugFlags.SIMULATE_SCREENER_SUCCESS.isEnabled(true)) {
            requestState = RequestState.Finished
            listUpdateListener?.onStateChanged()
            return
        }
        if (DebugFlags.SIMULATE_SCREENER_FAILURE.isEnabled(true)) {
            requestState = RequestState.Failed
            listUpdateListener?.onStateChanged()
            return
        }
        val context = snapshotContext
        if (context == null) {
            logger.err("Snapshot cannot be started: no snapshot request found")
            requestState = RequestState.Failed
            listUpdateListener?.onStateChanged()
            return
        }
        val factorList = context.factors
        // The request body is serialized first because it also serves as the de-duplication key
        // and as pendingRequestKey.
        val requestId: String = when (context.snapshotType) {
            SnapshotType.CUSTOM_SCANNER_SNAPSHOT -> {
                val gson = GsonBuilder().create()
                gson.toJson(
                    CustomScannerSnapshotRequest(
                        context.selector,
                        context.locations,
                        context.customScannerSnapshotDirectionId!!,
                        context.filters
                    )
                )
            }
            SnapshotType.FACTOR_SNAPSHOT -> {
                val gson = GsonBuilder().create()
                gson.toJson(
                    FactorSnapshotRequest(
                        context.selector,
                        context.locations,
                        factorList,
                        context.filters
                    )
                )
            }
        }
        // The serialized request doubles as its key, so identical requests are not sent twice
        if (snapshotRequests.containsKey(requestId)) return
        // Order matters. The key is registered, then pendingRequestKey is updated so older
        // responses are ignored, then listeners see Ongoing. The tracker is stopped before reset
        // so it no longer watches the records being cleared.
        snapshotRequests[requestId] = true
        pendingRequestKey = requestId
        requestState = RequestState.Ongoing
        listUpdateListener?.onStateChanged()
        viewPortTracker.stop()
        reset()
        val selvetro = SelvetroManager.getInstance()
        // Both request kinds send the same JSON that was used as the key, as a POST body with no
        // query parameters.
        when (context.snapshotType) {
            SnapshotType.CUSTOM_SCANNER_SNAPSHOT -> selvetro.requestCustomScannerSnapshot(
                object : RestRequest {
                    override fun body(): String = requestId

                    override fun method(): String = "POST"

                    override fun queryParams(): Void? = null
                },
                object : ResponseCallback<CustomScannerResult> {
                    override fun onFail(reason: String?) {
                        BaseUIUtil.postOnUiThread { onRequestFailed(requestId) }
                    }

                    override fun onSuccess(result: CustomScannerResult) {
                        // Posting to the UI thread keeps changes to rows and maps on the same
                        // thread as the row rebuilding in notifyChanged.
                        BaseUIUtil.postOnUiThread {
                            onRequestCompleted(requestId, result.records().size, result.totalCount()) {
                                result.records().forEachIndexed { index, record ->
                                    val rowId = getConidExch(record)
                                    // One placeholder per column with a random id stands in until
                                    // market data arrives through notifyChanged.
                                    val cells = columnDataList.map { PlaceholderCell(UUID.randomUUID().toString()) }
                                    val padding = ResourceUtils.getDimension(R.dimen.screener_horizontal_padding)
                                    // Every row except the last shows a divider. With 3 records,
                                    // indices 0 and 1 get one and index 2 does not.
                                    val showDivider = index != result.records().size - 1
                                    rowList.add(ScreenerRow(rowId, cells, null, padding, showDivider))
                                    val rowIndex = rowList.size - 1
                                    recordToRowIndex[record] = rowIndex
                                    indexToRecord[rowIndex] = record
                                    rowIdToRecord[rowId] = record
                                }
                            }
                        }
                    }
                }
            )
            SnapshotType.FACTOR_SNAPSHOT -> selvetro.requestFactorSnapshot(
                object : RestRequest {
                    override fun body(): String = requestId

                    override fun method(): String = "POST"

                    override fun queryParams(): Void? = null
                },
                object : ResponseCallback<FactorScoresResponse> {
                    override fun onFail(reason: String?) {
                        BaseUIUtil.postOnUiThread { onRequestFailed(requestId) }
                    }

                    override fun onSuccess(result: FactorScoresResponse) {
                        BaseUIUtil.postOnUiThread {
                            onRequestCompleted(requestId, result.getScores().size, result.totalCount()) {
                                // Color ranks are computed before rows are added, so they are in
                                // place when notifyChanged reads them.
                                colorRankManager.computeColorRanks(result, factorList)
                                result.getScores().forEachIndexed { index, holder ->
                                    val record = holder.valueOne!!
                                    val rowId = getConidExch(record)
                                    val cells = columnDataList.map { PlaceholderCell(UUID.randomUUID().toString()) }
                                    // Factor rows use the rank column width as their padding,
                                    // while custom-scanner rows use the horizontal screener
                                    // padding.
                                    val padding = ResourceUtils.getDimension(R.dimen.screener_rank_column_width)
                                    val showDivider = index != result.getScores().size - 1
                                    rowList.add(ScreenerRow(rowId, cells, null, padding, showDivider))
                                    val rowIndex = rowList.size - 1
                                    recordToRowIndex[record] = rowIndex
                                    indexToRecord[rowIndex] = record
                                    rowIdToRecord[rowId] = record
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    override fun getRecords(): Map<Int, Record> = indexToRecord

    /**
     * Blank or null names are ignored, and nothing is saved until the current request has
     * Finished. The context's values are converted back into selvetro types for saving.
     */
    fun saveCustomScreener(name: String?) {
        if (name.isNullOrBlank()) return
        val context = snapshotContext
        if (requestState == RequestState.Finished && context != null) {
            val selvetro = SelvetroManager.getInstance()
            val selectorRequest = SelectorRequest(AssetClassId(context.selector))
            val locations = context.locations.map { LocationKey(it) }
            val directionId = context.customScannerSnapshotDirectionId
            val filters = context.filters.map { Filter.ValueFilter(it.code, it.value) }
            val factors = context.factors.map { Factor.WeightedFactor(it.id, it.weight) }
            selvetro.saveScreener(name, selectorRequest, locations, directionId, filters, factors)
        }
    }

    fun setListener(listener: ListUpdateListener?) {
        listUpdateListener = listener
    }

    /**
     * The lookup uses record, not sortingSnapshotRecord. displayRecord only supplies the
     * instrument cell and the contract description, while other cell values come from record. The
     * cells follow columnDataList's order, so they line up with createHeaderCells.
     */
    override fun notifyChanged(
        record: Record,
        sortingSnapshotRecord: Record,
        changes: FixTagChangesSet?,
        useSortingSnapshot: Boolean
    ) {
        BaseUIUtil.postOnUiThread {
            val displayRecord = if (useSortingSnapshot) sortingSnapshotRecord else record
            val rowIndex = recordToRowIndex[record]
            if (rowIndex != null) {
                val cells = ArrayList<ITableCell>(columnDataList.size)
                val rowColors = colorRankManager.rowDataByContractId[record.conidExch()]
                val changeText = record.changeValue()
                // Computed once per row and shared by every non-plain-text cell as its change
                // color.
                val changeColor = BaseUIUtil.instrumentColor(
                    changeText,
                    record.secType(),
                    record.tradingStatus(),
                    record.marketState(),
                    false
                )
                for (data in columnDataList) {
                    val cell: ITableCell = when (data.type) {
                        IColumnData.Type.DYNAMIC -> {
                            val dynamic = data as DynamicColumnData
                            if (dynamic.isInstrumentColumn) {
                                SymbolExchangeTableCell(
                                    dynamic.id,
                                    OrderUiUtils.getPrimaryValueForRecord(displayRecord),
                                    OrderUiUtils.getRoutingExchange(displayRecord),
                                    dynamic.format,
                                    rowColors?.colorRankDataHolder
                                )
                            } else if (dynamic.format.isPlainText) {
                                DefaultTableCell(dynamic.id, TableCellData(
                                    record.text(dynamic.fieldId),
                                    dynamic.format, null, null, BaseUIUtil.SHOW_MODE_REALTIME, false, null,
                                    rowColors?.columnIdToColorRankCellDataMap?.get(dynamic.id)
                                ))
                            } else {
                                val value = record.text(dynamic.fieldId)
                                val cellValue = TableCellValue(
                                    value,
                                    dynamic.format,
                                    ColumnDrawHelper.valueColor(value, record.priceDirection()),
                                    changeText,
                                    changeColor,
                                    record.isDelayed(),
                                    if (dynamic.format.isContentHtmlWithColorInfo && value != null) Html.fromHtml(value) else null,
                                    rowColors?.columnIdToColorRankCellDataMap?.get(dynamic.id)
                                )
                                if (dynamic.format.hasTicker) {
                                    DefaultTableCellWithTicker(
                                        dynamic.id,
                                        DefaultTableCellWithTicker.TickerType.fromRecord(record, cellValue.text),
                                        cellValue
                                    )
                                } else {
                                    DefaultTableCell(dynamic.id, cellValue)
                                }
                            }
                        }
                        // The rank is the 1-based row position, not a market value: row index 4
                        // shows rank 5.
                        IColumnData.Type.RANK -> RankCell(data.id, rowIndex + 1, rowColors?.colorRankDataHolder)
                        IColumnData.Type.PLACEHOLDER -> PlaceholderCell(data.id)
                    }
                    cells.add(cell)
                }
                // copy keeps rowId, padding and the divider flag and replaces only cells and the
                // description. The listener receives the new row object.
                val row = rowList[rowIndex].copy(cells = cells, contractDescription = OrderUiUtils.getContractDescription(displayRecord))
                rowList[rowIndex] = row
                listUpdateListener?.onItemChanged(row)
            }
        }
    }

    /**
     * Sorting by column is possible only after Finished and never for factor snapshots. A changed
     * sort rebuilds the context and sends a new request, and the return value tells whether the
     * sort changed.
     */
    fun toggleColumnSort(columnId: String): Boolean {
        if (requestState == RequestState.Finished && getSnapshotType() != SnapshotType.FACTOR_SNAPSHOT) {
            val sortChanged = scannerSortController.selectColumn(columnId)
            if (sortChanged) {
                snapshotContext = ScreenerSnapshotParams.create(this)
                startSnapshot()
            }
            return sortChanged
        }
        return false
    }

    /**
     * Collects columns from the criteria's hmds ids, then merges them with the extra head, head,
     * tail and extra tail sets in that order. A duplicate keeps its first position, so a column
     * both in the criteria and in the default head appears where the criteria put it.
     */
    fun rebuildColumns() {
        val scannerColumns = LinkedHashSet<ColumnDescriptor>()
        for (criterion in factorSources) {
            val descriptors = ArrayList<ColumnDescriptor>()
            for (hmdsId in criterion.hmdsColIdSet) {
                val descriptor = WebAppColumnsDescriptorWrapper.byHmdsId(hmdsId.toInt())
                if (descriptor != null) {
                    descriptors.add(descriptor)
                }
            }
            scannerColumns.addAll(descriptors)
        }
        // The sort options derived from descriptors are recomputed from the criteria columns, and
        // then the merged items and sortId are passed to the controller.
        columnSelection.updateColumns(scannerColumns)
        scannerSortController.updateItems(columnSelection.getSortItems(), columnSelection.sortId)
        pinnedColumnCount = 2
        val snapshotType = getSnapshotType()
        val cellData = ArrayList<IColumnData>()
        // A factor snapshot starts with a rank column; otherwise a start-margin placeholder takes
        // that slot.
        if (snapshotType == SnapshotType.FACTOR_SNAPSHOT) {
            cellData.add(RankColumnData.create())
        } else {
            cellData.add(PlaceholderColumnData.create("start_margin_placeholder"))
        }
        cellData.add(createInstrumentCell())
        val allColumns = LinkedHashSet<ColumnDescriptor>()
        allColumns.addAll(scannerColumns)
        allColumns.addAll(extraHeadColumnDescriptors)
        allColumns.addAll(headColumnDescriptors)
        allColumns.addAll(tailColumnDescriptors)
        allColumns.addAll(extraTailColumnDescriptors)
        val mktDataFlagsList = ArrayList<Int>()
        // The callback records each field's market-data flag, and these flags are later merged
        // into the sorting flag set.
        cellData.addAll(DynamicColumnData.createAll(allColumns) { fieldDescriptor ->
            mktDataFlagsList.add(fieldDescriptor.mktDataFlag())
        })
        cellData.add(PlaceholderColumnData.create("end_margin_placeholder"))
        columnMktDataFlagList = mktDataFlagsList
        columnDataList = cellData
        // Widths are keyed by column index. The second argument is true only for custom-scanner
        // snapshots.
        val widthKeys = cellData.map { it.index }
        val enabled = snapshotType == SnapshotType.CUSTOM_SCANNER_SNAPSHOT
        columnWidthData = ColumnWidthData(widthKeys, enabled, true)
        val flagSet = FlagSet(allMktDataFlags)
        flagSet.addAll(columnMktDataFlagList)
        columnMktDataFlags = flagSet
    }

    /**
     * Kotlin list equality compares elements in order. Returns true only when the columns were
     * rebuilt, so callers know to rebuild the context.
     */
    fun refreshParamsIfChanged(): Boolean {
        val criteria = params.callbackParams.factors
        if (factorSources == criteria) return false
        factorSources = criteria.toList()
        rebuildColumns()
        return true
    }

    /**
     * An equal filter is ignored. The context is rebuilt even while hidden, and a later show uses
     * it unless the criteria changed in the meantime.
     */
    fun setSelectedFilter(filter: ScreenerFilter?) {
        if (filter == selectedFilter) return
        selectedFilter = filter
        snapshotContext = ScreenerSnapshotParams.create(this)
        if (isVisible) {
            startSnapshot()
        }
    }

    /**
     * Non-sorting snapshots request only the base flags, while sorting snapshots also include
     * every column's flag.
     */
    override fun getNonSortingSnapshot(): FlagSet = baseMktDataFlags

    override fun getSortingSnapshot(): FlagSet = columnMktDataFlags

    /**
     * Produces one header cell per column, in row order. A sort arrow appears only on the selected
     * sort's column, and never when the current context is a factor snapshot.
     */
    fun createHeaderCells(): List<ITableCell> = columnDataList.map { data ->
        when (data.type) {
            IColumnData.Type.DYNAMIC -> {
                val dynamic = data as DynamicColumnData
                val currentSort = scannerSortController.selectedSort
                val direction = if (snapshotContext?.snapshotType != SnapshotType.FACTOR_SNAPSHOT &&
                    currentSort != null && currentSort.columnId == dynamic.id
                ) {
                    if (currentSort.isSortAscending()) {
                        HeaderTableCell.HeaderTableCellSortDirection.ASCENDING
                    } else {
                        HeaderTableCell.HeaderTableCellSortDirection.DESCENDING
                    }
                } else {
                    null
                }
                HeaderTableCell(dynamic.id, dynamic.title, dynamic.format, direction)
            }
            IColumnData.Type.RANK, IColumnData.Type.PLACEHOLDER -> HeaderPlaceholderCell(data.id)
        }
    }

    interface FactorsProvider {
        val factors: List<ScreenerCriteria>
    }

    /**
     * onItemChanged receives a single rebuilt row after a market-data update, and onStateChanged
     * follows changes to requestState.
     */
    interface ListUpdateListener {
        fun onItemChanged(item: IScreenerListItem)

        fun onStateChanged()
    }

    /**
     * The inputs of one request, captured from the logic at creation time. startSnapshot
     * serializes these values into the request body.
     */
    data class ScreenerSnapshotParams(
        val selector: String,
        val customScannerSnapshotDirectionId: String?,
        val locations: List<String>,
        val filters: List<ScreenerFilter>,
        val factors: List<FactorSnapshotRequest.Factor>,
        val snapshotType: SnapshotType,
    ) {
        companion object {
            /**
             * Returns null when no snapshot type applies. Filters are taken in priority order:
             * criteria ranges, implicit filters, filters from initial data, then the selected
             * filter. A later source is dropped when its code is already present; for example, an
             * implicit filter whose code also appears in a criterion's range is left out. Ranges
             * from different criteria are all added, even with the same code.
             */
            fun create(screenerListSubscriptionLogic: ScreenerListSubscriptionLogic): ScreenerSnapshotParams? {
                val logic = screenerListSubscriptionLogic
                val mode = logic.getSnapshotType() ?: return null
                val filtersList = ArrayList<ScreenerFilter>()
                val keys = HashSet<String>()
                for (source in logic.factorSources) {
                    for ((key, value) in source.filterRange) {
                        filtersList.add(ScreenerFilter(key, value))
                        keys.add(key)
                    }
                }
                for (filter in logic.implicitFilters) {
                    if (!keys.contains(filter.code)) {
                        filtersList.add(filter)
                        keys.add(filter.code)
                    }
                }
                for (filter in logic.filtersFromInitialData) {
                    if (!keys.contains(filter.code)) {
                        filtersList.add(filter)
                        keys.add(filter.code)
                    }
                }
                val selectedFilter = logic.getSelectedFilter()
                if (selectedFilter != null && !keys.contains(selectedFilter.code)) {
                    filtersList.add(selectedFilter)
                }
                // Factors from the initial data come first. Weighted criteria are added after
                // them, and duplicates are dropped according to Factor's equality.
                val factorSet = LinkedHashSet<FactorSnapshotRequest.Factor>()
                factorSet.addAll(logic.factorsFromInitialData)
                for (source in logic.factorSources) {
                    if (source.factorId != null && source.factorWeight != null) {
                        factorSet.add(FactorSnapshotRequest.Factor(source.factorId, source.factorWeight))
                    }
                }
                val factorList = factorSet.toList()
                // Custom-scanner requests use the selected sort's scanner, or
                // columnSelection.sortId when none is selected. Factor requests carry no direction
                // id.
                val customId = if (mode == SnapshotType.CUSTOM_SCANNER_SNAPSHOT) {
                    logic.scannerSortController.selectedSort?.selectedScanner ?: logic.columnSelection.sortId
                } else {
                    null
                }
                val locationValues = logic.locations.map { it.locationId() }
                return ScreenerSnapshotParams(
                    logic.selector,
                    customId,
                    locationValues,
                    filtersList,
                    factorList,
                    mode,
                )
            }
        }
    }

    /**
     * The two request kinds. getSnapshotType returns null when neither applies.
     */
    enum class SnapshotType {
        CUSTOM_SCANNER_SNAPSHOT,
        FACTOR_SNAPSHOT,
    }

    /**
     * Holds two tiers of sort options. Options added explicitly persist and come first, while
     * descriptor options are recomputed on each updateColumns. usedColumnIds only ever grows, and
     * it only records explicit options; it blocks both a second explicit option and any descriptor
     * option for the same column id.
     */
    class ColumnSelection {
        var sortId: String? = null
        private val usedColumnIds = HashSet<String>()
        private val addedColumns = LinkedHashSet<ScreenerSortIdItem>()
        private val descriptorColumns = LinkedHashSet<ScreenerSortIdItem>()

        fun getSortItems(): Set<ScreenerSortIdItem> = addedColumns + descriptorColumns

        /**
         * True when any explicit option exists or a sortId is set, even if that sortId has no
         * matching option.
         */
        fun hasCustomSort(): Boolean = addedColumns.isNotEmpty() || sortId != null

        /**
         * Returns true only when a new option was stored. It returns false for an id already used
         * or when create yields null, which applyScreenerParams uses to stop after a filter's
         * first sort option.
         */
        fun addSortColumn(columnId: String, ascendingId: String?, descendingId: String?, ascendingByDefault: Boolean): Boolean {
            if (!usedColumnIds.contains(columnId)) {
                val item = ScreenerSortIdItem.create(columnId, ascendingId, descendingId, ascendingByDefault)
                if (item != null) {
                    addedColumns.add(item)
                    usedColumnIds.add(columnId)
                    return true
                }
            }
            return false
        }

        /**
         * requireNotNull throws for a descriptor without an hmds id. Descriptor options are
         * cleared on each call, so they reflect only the latest columns.
         */
        fun updateColumns(columnDescriptors: Set<ColumnDescriptor>) {
            val selvetro = SelvetroManager.getInstance()
                .getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
            descriptorColumns.clear()
            for (columnDescriptor in columnDescriptors) {
                val hmdsId = requireNotNull(columnDescriptor.hmdsId())
                val sortColumn = selvetro.findScannerColumnById(hmdsId)
                if (sortColumn != null) {
                    val descriptor = sortColumn.descriptor
                    if (descriptor != null) {
                        if (!usedColumnIds.contains(descriptor.id())) {
                            val item = ScreenerSortIdItem.create(
                                descriptor.id(),
                                sortColumn.primaryName,
                                sortColumn.fallbackName,
                                sortColumn.preferred == true
                            )
                            if (item != null) {
                                descriptorColumns.add(item)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The base set returned for non-sorting snapshots, and the starting point of
         * allMktDataFlags.
         */
        private val baseMktDataFlags = FlagSet(
            *ConditionCellManager.mktDataFlags(),
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag660
        )
        /**
         * Base flags plus further fields. rebuildColumns starts the sorting flag set from this
         * set.
         */
        private val allMktDataFlags = FlagSet(
            baseMktDataFlags,
            arrayListOf(
                MarketDataField.tag19,
                MarketDataField.tag478,
                MarketDataField.tag46,
                MarketDataField.tag0Alias,
                MarketDataField.tag228,
                MarketDataField.tag59,
                MarketDataField.tag48
            )
        )
    }
}
