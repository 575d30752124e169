/*
 * Keeps the editable condition list for one order and publishes it to the screen as an
 * OrderConditionsViewState through a StateFlow. Conditions live in OR-groups, each holding
 * alternating condition cells and 'and' buttons plus the group's own 'or' button. cellsById
 * indexes every cell and button, so UI callbacks that pass only ids can find and replace items.
 * Construction parses the incoming JSON and starts TimeZoneSync; onTimeZone then builds the
 * lateinit items and groups in prepareInitialState. Each mutation rebuilds the flat item list, and
 * buildOrderConditionsMessage turns groups back into an operator-tagged condition list.
 */
package atws.activity.orders.orderconditions

import app.orders.conditionui.ConditionCellDelegate

import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import utils.BinarySelector
import utils.JsonUtil
import utils.OrderConditionsInputCell
import utils.PrefixedLogger
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import resources.StringResources

open class OrderConditionsSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: OrderConditionsFragmentParams
) : StateBoundSubscription(key), OrderConditionsAdapter.ConditionsListener, OrderConditionsCallback,
    TimeZoneSync.TimeZoneListener, OrderRulesMarketDataManager.OrderRulesListener {

    private val logger = PrefixedLogger("OrderConditionsSubscription")
    /**
     * Keyed by ConditionItemRef id, not by item id, and holds condition cells as well as 'and' and
     * 'or' buttons, so any code that takes a ref out of a group also has to drop it here.
     */
    private val cellsById = mutableMapOf<String, ConditionItemRef>()
    private val groups = mutableListOf<ConditionGroup>()
    /**
     * Placeholders shown in place of condition cells that can't be displayed yet, keyed by the
     * cell's conditionItemRefId so each rebuild reuses the same placeholder and its id.
     */
    private val marketDataItems = mutableMapOf<String, PlaceholderItem>()
    /**
     * This single tracker instance is also registered as a listener for several condition types in
     * createMarketDataManagerMap and is queried by ConditionGroup.buildItems.
     */
    private val itemRefProvider = OrderConditionsInitialValueTracker(this)
    private val cellProvider = ConditionCellRegistry(this)
    private val timeZoneSync = TimeZoneSync(params.contractConidEx, this)
    /**
     * The caller's existing conditions; without JSON the EMPTY message is used, so a new order
     * starts with an empty conditionList.
     */
    private val settings: OrderConditionDetails =
        (params.orderConditionsMessageJson?.let { JsonUtil.fromJson(it, OrderConditionsMessage::class.java) }
            ?: OrderConditionsMessage.EMPTY).orderConditions
    /**
     * Required input: if parsing yields null, construction fails with a RuntimeException.
     */
    private val availableConditionList: AvailableConditionsMessage =
        JsonUtil.fromJson(params.availableConditionListJson, AvailableConditionsMessage::class.java)
            ?: throw RuntimeException("AvailableConditionsMessage must be provided")
    /**
     * Built with associateBy, so when two entries share a key the later one wins; buildGroups uses
     * this map to drop stored conditions whose type isn't offered.
     */
    private val conditionsByKey: MutableMap<String, AvailableCondition> =
        availableConditionList.availableConditions.associateBy { it.conditionKey }.toMutableMap()
    /**
     * The screen starts out not ready with an empty list; prepareInitialState fills the list and
     * sets isScreenReadyToDisplay. The empty-conditions flag comes from the stored settings.
     */
    private val state: MutableStateFlow<OrderConditionsViewState> = MutableStateFlow(
        OrderConditionsViewState(
            params.contractConidEx,
            false,
            emptyList(),
            params.isModifyMode,
            params.viewOnlyMode,
            settings.conditionList.isEmpty(),
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
    )
    /**
     * The lateinit items and maps below are assigned only in prepareInitialState; reading any of
     * them earlier throws UninitializedPropertyAccessException, which is why several methods check
     * isScreenReadyToDisplay or an empty list first.
     */
    private lateinit var orderConditionsHeaderItem: ConditionHeaderItem
    private var infoBannerItem: InfoBannerItem? = null
    private lateinit var modificationDisclaimerItem: ModificationDisclaimerItem
    private lateinit var allowExtHoursItem: AllowExtHoursItem
    private var extHoursInfoBannerItem: InfoBannerItem? = null
    private lateinit var gfisItem: GfisItem
    /**
     * The picker shown outside any group; entries from it carry no groupId, so choosing one opens
     * a new OR-group. Null while no such picker is shown.
     */
    private var emptyStateConditions: List<AvailableConditionItem>? = null
    /**
     * Counts condition cells across all groups, not buttons; the and/or handlers stop adding at
     * 10, and buildItemsList picks its footer items from it.
     */
    private var conditionCount = 0
    private lateinit var orderConditionsMessageBeforeModification: OrderConditionsMessage
    private lateinit var orderConditionTypeToMarketDataManagerMap: Map<ConditionCellDelegate, List<OrderConditionsListener>>
    private lateinit var asyncInitialParams: OrderConditionsAsyncInitialParams
    /**
     * True between onResume and onPause, so prepareInitialState can start market data if the
     * screen was resumed before the initial state existed.
     */
    private var active = false

    init {
        // TimeZoneSync reports back through onTimeZone, which is the only caller of
        // prepareInitialState here.
        timeZoneSync.start()
    }

    override fun onResume() {
        // Before the screen is ready the listener map is still unassigned, so this guard avoids
        // touching it; active is still set, so prepareInitialState can catch up.
        if (state.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach { marketDataListener ->
                    marketDataListener.onCancelCondition()
                }
            }
        }

        active = true
    }

    override fun onPause() {
        // Same readiness guard as in onResume, for the same lateinit map.
        if (state.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach { marketDataListener ->
                    marketDataListener.onAddCondition()
                }
            }
        }

        active = false
    }

    fun prepareInitialState() {
        // Assigned first because buildGroups creates cells through
        // createCellPlusAndItemWithDefaultState, which looks up listeners in this map.
        orderConditionTypeToMarketDataManagerMap = createMarketDataManagerMap(CompanyLogoConditionHandler(this), params)
        // In view-only mode the stored cancel flag is shown as is; when editing it survives only
        // if conditional cancellation is allowed, e.g. stored true with cancellation not allowed
        // gives false.
        val isCancelOrder = if (params.viewOnlyMode) settings.isCancelOrder else settings.isCancelOrder && params.isConditionalCancellationAllowed
        orderConditionsHeaderItem = ConditionHeaderItem(
            "header",
            isCancelOrder,
            params.isConditionalCancellationAllowed,
            state.value.viewOnlyMode
        )

        if (!params.isConditionalCancellationAllowed) {
            // The banner lists these order type names joined by ", "; buildItemsList hides the
            // banner in view-only mode.
            val xCancelOrderClassNames = params.cancelIfSupportedOrderTypeDisplayNames
            infoBannerItem = InfoBannerItem(
                "cond_cancel_not_allowed_info_banner",
                StringResources.getString(R.string.CONDITIONAL_CANCELLATION_INFO_BANNER_DESC_V3, xCancelOrderClassNames.joinToString(", "))
            )
        }

        modificationDisclaimerItem = ModificationDisclaimerItem(
            "modification_disclaimer"
        )

        allowExtHoursItem = AllowExtHoursItem(
            "allow_ext_hours",
            settings.allowOutsideTradingHours,
            !state.value.viewOnlyMode
        )
        // Created only in edit mode when trading outside regular hours isn't allowed, and shown by
        // buildItemsList only while the ext-hours box is checked.
        if (!params.isOutsideTradingHoursAllowed && !state.value.viewOnlyMode) {
            extHoursInfoBannerItem = InfoBannerItem(
                "allow_ext_hours_info_banner",
                StringResources.getString(R.string.ORDER_CONDITIONS_EXT_HOURS_DISCLAIMER_INFO, params.timeInForceTokenDisplayName)
            )
        }

        gfisItem = GfisItem("gfis")

        // With no stored conditions the screen opens straight on the picker for a first condition.
        emptyStateConditions = if (settings.conditionList.isEmpty()) createAvailableConditionList() else null

        buildGroups(settings.conditionList)
        // Baseline for hasChanges, taken after buildGroups, so it holds only conditions whose type
        // is available; a stored condition that was dropped does not by itself count as a change.
        orderConditionsMessageBeforeModification = buildOrderConditionsMessage()

        // A full copy rather than refreshState, because hasConditionCells and the ready flag
        // change together with the list.
        state.value = state.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItemsList() as List<IConditionItem>,
            isScreenReadyToDisplay = true
        )

        // If this screen has already been resumed, request market data now.
        if (active) {
            onResume()
        }
    }

    /**
     * Rebuilds groups from a flat list where each condition's logicalOperator joins it to the
     * previous one: "and" continues the current group, "or" starts a new one. Trace: A, B "and", C
     * "or", D "and" gives groups [A, B] and [C, D], with A's and C's 'and' buttons and the first
     * group's 'or' selected. Only the most recently selected 'and' and 'or' stay clickable;
     * earlier ones end up disabled.
     */
    fun buildGroups(orderConditions: List<OrderCondition>) {
        // A copy, so the operator hand-off below can rewrite entries without touching the caller's
        // list; set() during forEachIndexed replaces an element without changing the size.
        val nonCompatibleMarketDataConditions = orderConditions.toMutableList()
        val compatibleMarketDataConditions = ArrayList<OrderCondition>()

        // Example: A, then X "or" whose type isn't available, then C "and": C is rewritten to
        // "or", so it still opens a second group instead of joining A.
        nonCompatibleMarketDataConditions.forEachIndexed { index, orderCondition ->
            if (conditionsByKey.containsKey(orderCondition.conditionType)) {
                compatibleMarketDataConditions.add(orderCondition)
            } else if (orderCondition.logicalOperator == "or" && nonCompatibleMarketDataConditions.size > (index + 1)) {
                // A skipped condition opened a group, so the next condition opens it instead
                nonCompatibleMarketDataConditions[index + 1] = nonCompatibleMarketDataConditions[index + 1].copy(logicalOperator = "or")
            }
        }

        // No usable conditions leaves groups empty, and buildItemsList then shows only
        // header-level items.
        if (compatibleMarketDataConditions.isEmpty()) {
            return
        }

        var currentGroup = createSingleItemGroupWithDefaultState(
            type = parseConditionType(compatibleMarketDataConditions[0].conditionType),
            paramValue = compatibleMarketDataConditions[0].param
        )
        groups.add(currentGroup)
        var lastAnd: ConditionItemRef? = null
        var lastOr: ConditionItemRef? = null

        // Every compatible condition is counted here, including the first one built above.
        compatibleMarketDataConditions.forEachIndexed { index, orderCondition ->
            conditionCount++

            if (index == 0) {
                // first condition already created above
                return@forEachIndexed
            }

            if (orderCondition.logicalOperator.equals("and", true)) {
                // Current group: disable the previous 'and' and select this one
                lastAnd?.let {
                    // lastAnd may belong to an earlier group; it is disabled either way.
                    it.item = (it.item as AndOrItem).copy(isClickable = false)
                }
                // A group's list always ends with the 'and' button added with its last cell, so
                // that button becomes the selected joint to the new cell.
                val andRef = currentGroup.list.last()
                andRef.item = (andRef.item as AndOrItem).copy(isClicked = true)
                lastAnd = andRef
                // add a new condition to the current group
                currentGroup.list.addAll(
                    createCellPlusAndItemWithDefaultState(
                        parentId = currentGroup.id,
                        type = parseConditionType(orderCondition.conditionType),
                        paramValue = orderCondition.param
                    )
                )
            }

            if (orderCondition.logicalOperator.equals("or", true)) {
                // Disable the previous 'or' and select this one
                lastOr?.let {
                    it.item = (it.item as AndOrItem).copy(isClickable = false)
                }
                // Every group made by createSingleItemGroupWithDefaultState has an 'or' button, so
                // the !! holds for groups built here.
                val orRef = currentGroup.andOrConditionItemRef!!
                orRef.item = (orRef.item as AndOrItem).copy(isClicked = true)
                lastOr = orRef
                // Create a new group
                currentGroup = createSingleItemGroupWithDefaultState(
                    type = parseConditionType(orderCondition.conditionType),
                    paramValue = orderCondition.param
                )
                groups.add(currentGroup)
            }
        }

        // In view-only mode, buttons that were never selected are taken out of the groups and out
        // of cellsById; what remains are the cells and the joints the stored conditions use. The
        // last group's 'or' and each trailing 'and' go this way.
        if (state.value.viewOnlyMode) {
            groups.forEach { group ->
                val lastAndOr = group.andOrConditionItemRef!!
                if (!(lastAndOr.item as AndOrItem).isClicked) {
                    group.andOrConditionItemRef = null
                    cellsById.remove(lastAndOr.id)
                }
                val keptRefs = ArrayList<ConditionItemRef>()
                for (cellRef in group.list) {
                    if (!cellRef.item.isConditionCell && !(cellRef.item as AndOrItem).isClicked) {
                        cellsById.remove(cellRef.id)
                        continue
                    }
                    keptRefs.add(cellRef)
                }
                group.list = keptRefs
            }
        }
    }

    override fun getSubscriptionKey(): String {
        return "OrderConditionsSubscription"
    }

    override fun onTimeZone(orderConditionsAsyncInitialParams: OrderConditionsAsyncInitialParams) {
        // Stored before prepareInitialState runs, because building cells reads its timeZone.
        asyncInitialParams = orderConditionsAsyncInitialParams
        prepareInitialState()
    }

    /**
     * Order: header, cancellation banner in edit mode only, each group's items followed by the
     * outer picker, then footer items chosen by the condition count. With at least one cell these
     * are the ext-hours row, its banner while checked and the gfis item; with none, only the
     * modification disclaimer.
     */
    open fun buildItemsList(): List<Any> {
        return buildList {
            add(getHeaderItem())
            if (!state.value.viewOnlyMode) infoBannerItem?.let(::add)
            collectAllItems()
            if (getCellCountInternal() > 0) {
                add(allowExtHoursItem)
                if (allowExtHoursItem.isChecked) {
                    extHoursInfoBannerItem?.let(::add)
                }
            }
            if (getCellCountInternal() == 0) {
                add(modificationDisclaimerItem)
            }
            if (getCellCountInternal() > 0) {
                add(getGfisItem())
            }
        }
    }

    override fun showSelectionDialog(cellRefId: String) {
        // Return early in view only mode.
        if (state.value.viewOnlyMode) {
            return
        }

        val cellRef = cellsById[cellRefId]
        val conditionCellItem = (cellRef?.item as? ConditionCellItem)!!
        // The event is raised only after the previous one was cleared to null, so repeated taps
        // don't replace an event the screen hasn't handled yet.
        if (state.value.showPriceTriggerSelectorEvent == null) {
            state.value = state.value.copy(
                showPriceTriggerSelectorEvent = TriggerMethodInfo(
                    cellRefId,
                    conditionCellItem.uiOrderConditionParam.triggerMethodId,
                    conditionCellItem.marketDataParam.availablePriceTriggerMethodIds!!
                )
            )
        }
    }

    /**
     * The binary selector's first option maps to "<=" and its second to ">=".
     */
    override fun onSelectorParamsChanged(cellRefId: String, newParams: BinarySelector.BinarySelectorParams) {
        val cellRef = cellsById[cellRefId]
        if (cellRef == null) {
            logger.warning("Could not find condition cell ref in onOrderConditionsSelectorParamsChanged.")
            return
        }
        val conditionCellItem = cellRef.item as ConditionCellItem
        // Nothing to do if the selector already shows the chosen operator
        if (conditionCellItem.uiOrderConditionParam.valueOp == "<=" && newParams.isFirstSelected
            || conditionCellItem.uiOrderConditionParam.valueOp == ">=" && !newParams.isFirstSelected
        ) {
            return
        }
        val valueOp = if (newParams.isFirstSelected) "<=" else ">="
        // The delegate for the cell's type adjusts the item for the new choice; it receives a copy
        // with valueOp already updated, and its result replaces the item in the ref.
        cellRef.item = conditionCellItem.conditionType.changeConditionCellItemBasedOnNewSelectorValue(
            conditionCellItem.copy(
                uiOrderConditionParam = conditionCellItem.uiOrderConditionParam.copy(valueOp = valueOp)
            ),
            newParams.isFirstSelected
        )
        refreshState()
    }

    override fun showTimePicker(cellRefId: String) {
        val cellRef = cellsById[cellRefId]
        val conditionCellItem = cellRef?.item as? ConditionCellItem
        if (conditionCellItem == null) {
            logger.warning("Could not find condition cell ref in showTimePickerForItem.")
            return
        }
        // Opens on the cell's current time in the zone from asyncInitialParams, only when no
        // earlier time picker event is pending.
        if (state.value.showTimePickerEvent == null) {
            state.value = state.value.copy(
                showTimePickerEvent = TimeValue(
                    cellRefId,
                    conditionCellItem.uiOrderConditionParam.time,
                    asyncInitialParams.timeZone
                )
            )
        }
    }

    override fun showDatePicker(cellRefId: String) {
        val cellRef = cellsById[cellRefId]
        val conditionCellItem = cellRef?.item as? ConditionCellItem
        if (conditionCellItem == null) {
            logger.warning("Could not find condition cell ref in showDatePickerForItem.")
            return
        }
        // Same pending-event rule as the time picker, starting from the cell's stored date.
        if (state.value.showDatePickerEvent == null) {
            state.value = state.value.copy(
                showDatePickerEvent = DateValue(
                    cellRefId,
                    conditionCellItem.uiOrderConditionParam.date,
                    asyncInitialParams.timeZone
                )
            )
        }
    }

    /**
     * Handles the 'and' buttons inside a group. Tapping the selected trailing 'and' while its
     * picker is open closes that picker; tapping an unselected one opens a picker for a new
     * condition in the same group, after closing any other open picker.
     */
    override fun onAndOrToggled(itemRefId: String) {
        // Return early in view only mode.
        if (state.value.viewOnlyMode) {
            return
        }
        val conditionItemRef = cellsById[itemRefId]!!
        val andOrItem = conditionItemRef.item as AndOrItem

        // Ignore taps on a disabled 'and' or 'or' button
        if (!andOrItem.isClickable) {
            return
        }

        // The group is found through the button's groupId.
        val selectedGroup = groups.firstOrNull { it.id == andOrItem.groupId }!!

        if (selectedGroup.searchListItemRef != null && andOrItem.isClicked
            && selectedGroup.list.last().id == conditionItemRef.id
        ) {
            // Remove the search box and deselect the button
            selectedGroup.searchListItemRef = null
            conditionItemRef.item = andOrItem.copy(isClicked = false)
            refreshState()
            return
        }

        if (!andOrItem.isClicked) {
            // make sure the user hasn't reached the max. number of condition cells
            if (conditionCount == 10) {
                state.value = state.value.copy(attemptToAddConditionOverMaxLimitEvent = OrderConditionsColors())
                return
            }
            conditionItemRef.item = andOrItem.copy(isClicked = true)

            // Closes a picker left open in another group before this one opens.
            finishPendingGroup()

            // The outer picker is dismissed too, and the last group's 'or', which opened it, is
            // deselected.
            if (emptyStateConditions != null) {
                emptyStateConditions = null
                groups.last().andOrConditionItemRef?.let { lastAndOrItemRef ->
                    val lastAndOrItem = lastAndOrItemRef.item as AndOrItem
                    lastAndOrItemRef.item = lastAndOrItem.copy(isClicked = false)
                }
            }

            selectedGroup.searchListItemRef = createAvailableConditionList(selectedGroup.id)
            refreshState()
        }
    }

    /**
     * Handles a group's 'or' button: selecting it shows the outer picker, whose entries carry no
     * group id, so the chosen condition becomes a new group. Tapping the last group's selected
     * 'or' again while that picker is open closes it.
     */
    override fun onAndOrSelected(itemRefId: String) {
        // Return early in view only mode.
        if (state.value.viewOnlyMode) {
            return
        }
        val conditionItemRef = cellsById[itemRefId]!!
        val andOrItem = conditionItemRef.item as AndOrItem
        // Ignore taps on a disabled 'and' or 'or' button
        if (!andOrItem.isClickable) {
            return
        }
        if (emptyStateConditions != null && andOrItem.isClicked && groups.last().id == andOrItem.groupId) {
            emptyStateConditions = null
            conditionItemRef.item = andOrItem.copy(isClicked = false)
            refreshState()
            return
        }
        if (!andOrItem.isClicked) {
            // make sure the user hasn't reached the max. number of condition cells
            if (conditionCount == 10) {
                state.value = state.value.copy(attemptToAddConditionOverMaxLimitEvent = OrderConditionsColors())
                return
            }
            conditionItemRef.item = andOrItem.copy(isClicked = true)
            finishPendingGroup()
            emptyStateConditions = createAvailableConditionList()
            refreshState()
        }
    }

    /**
     * The first selector option means no cancellation; the second sets the cancel-order flag.
     */
    override fun onHeaderSelectorParamsChanged(newParams: BinarySelector.BinarySelectorParams) {
        orderConditionsHeaderItem = orderConditionsHeaderItem.copy(
            isCancelOrder = !newParams.isFirstSelected
        )

        refreshState()
    }

    override fun onCellValueChanged(cellRefId: String, newParams: OrderConditionsInputCell.OrderConditionsInputCellParams) {
        val cellRef = cellsById[cellRefId]
        val conditionCellItem = cellRef?.item as? ConditionCellItem
        if (conditionCellItem != null) {
            // The delegate writes the typed text into the cell's UI param in place; the error flag
            // and raw text are then set on the same item object before the list is rebuilt.
            conditionCellItem.conditionType.saveInputCellValue(
                conditionCellItem.uiOrderConditionParam,
                newParams.valueString
            )
            conditionCellItem.isError = newParams.isError
            conditionCellItem.inputCellValueString = newParams.valueString
            refreshState()
        } else {
            logger.warning("Could not find condition cell ref in onOrderConditionsInputCellParamsChanged.")
        }
    }

    /**
     * Stores the raw text only, with no validation and no rebuild, so the screen sees it only on
     * the next refresh.
     */
    override fun onCellValueChangedForId(cellRefId: String, value: String) {
        val cellRef = cellsById[cellRefId] ?: return
        val cellItem = cellRef.item as? ConditionCellItem ?: return
        cellItem.inputCellValueString = value
    }

    override fun onExtHoursToggled() {
        allowExtHoursItem.isChecked = !allowExtHoursItem.isChecked
        refreshState()
    }

    /**
     * The new date is checked together with the cell's stored time, if any, against the current
     * moment in the order's zone; a past combination raises an error event and leaves the cell
     * unchanged.
     */
    fun onDateSelected(cellRefId: String, selectedDate: LocalDate) {
        val cellRef = cellsById[cellRefId] ?: return
        val cellItem = cellRef.item as? ConditionCellItem ?: return

        val selectedTime = cellItem.uiOrderConditionParam.time
        if (selectedTime != null) {
            // Local wall time is tagged with the device zone and converted to the order's zone;
            // e.g. a device at UTC 15:00 and an order zone of UTC-5 gives 10:00, so today at 09:30
            // is rejected.
            val zonedCurrentDateTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
                .withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZone))
            val selectedDateTime = LocalDateTime.of(selectedDate, selectedTime)
            val zonedSelectedDateTime = ZonedDateTime.of(selectedDateTime, ZoneId.of(asyncInitialParams.timeZone))

            if (zonedSelectedDateTime.isBefore(zonedCurrentDateTime)) {
                state.value = state.value.copy(showSelectedDateTimeOccurInThePastErrorEvent = OrderConditionsLayout())
                return
            }
        }

        val updatedItem = cellItem.copy(
            uiOrderConditionParam = cellItem.uiOrderConditionParam.copy(
                date = selectedDate
            )
        )
        // Re-check a cell that is already marked as erroneous
        if (updatedItem.isError) {
            // isInputCellFilled may return null; only an explicit false keeps the error, so null
            // clears it.
            updatedItem.isError = updatedItem.conditionType.isInputCellFilled(updatedItem.uiOrderConditionParam) == false
        }
        cellRef.item = updatedItem
        refreshState()
    }

    fun onPriceMethodSelected(cellRefId: String, selectedPriceMethodId: String) {
        val cellRef = cellsById[cellRefId] ?: return
        val cellItem = cellRef.item as ConditionCellItem
        val updatedItem = cellItem.copy(
            uiOrderConditionParam = cellItem.uiOrderConditionParam.copy(
                triggerMethodId = selectedPriceMethodId
            )
        )
        cellRef.item = updatedItem
        refreshState()
    }

    /**
     * Mirrors onDateSelected, checking the new time against the cell's stored date; with no stored
     * date there is no past check.
     */
    fun onTimeSelected(cellRefId: String, selectedTime: LocalTime) {
        val cellRef = cellsById[cellRefId] ?: return
        val cellItem = cellRef.item as? ConditionCellItem ?: return

        val selectedDate = cellItem.uiOrderConditionParam.date
        if (selectedDate != null) {
            val zonedCurrentDateTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
                .withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZone))
            val selectedDateTime = LocalDateTime.of(selectedDate, selectedTime)
            val zonedSelectedDateTime = ZonedDateTime.of(selectedDateTime, ZoneId.of(asyncInitialParams.timeZone))

            if (zonedSelectedDateTime.isBefore(zonedCurrentDateTime)) {
                state.value = state.value.copy(showSelectedDateTimeOccurInThePastErrorEvent = OrderConditionsLayout())
                return
            }
        }

        val updatedItem = cellItem.copy(
            uiOrderConditionParam = cellItem.uiOrderConditionParam.copy(
                time = selectedTime
            )
        )
        // Re-check a cell that is already marked as erroneous
        if (updatedItem.isError) {
            // Same null handling as in onDateSelected.
            updatedItem.isError = updatedItem.conditionType.isInputCellFilled(updatedItem.uiOrderConditionParam) == false
        }
        cellRef.item = updatedItem
        refreshState()
    }

    /**
     * Types that need a tool search first raise a contract-search event carrying the picker entry
     * id, the type key and that type's security-type restrictions, then return without adding
     * anything; the condition is added only on a call with editor params.
     */
    override fun onAvailableConditionSelected(availableCondition: AvailableConditionItem, editorParams: OrderConditionsToolSearchResultHolder?) {
        if (availableCondition.conditionType.toolSearchRequired() && editorParams == null) {
            if (state.value.showContractSearchEvent == null) {
                state.value = state.value.copy(
                    showContractSearchEvent = ConditionTypeDescriptor(
                        availableCondition.id,
                        availableCondition.conditionType.key(),
                        conditionsByKey[availableCondition.conditionType.key()]?.secTypeRestrictionList
                    )
                )
            }
            return
        }

        // No groupId means the entry came from the outer picker, so the condition opens a new
        // group.
        if (availableCondition.groupId == null) {
            val newGroup = createSingleItemGroupWithDefaultState(
                type = availableCondition.conditionType,
                editorParams = editorParams
            )
            // Disable the 'or' button of the previous group
            groups.lastOrNull()?.let {
                val andOrRef = it.andOrConditionItemRef!!
                andOrRef.item = (andOrRef.item as AndOrItem).copy(isClickable = false)
            }

            groups.add(newGroup)
            emptyStateConditions = null
        } else {
            val group = groups.firstOrNull { it.id == availableCondition.groupId } ?: return
            group.searchListItemRef = null

            // Builds the same cell-plus-'and' pair as createCellPlusAndItemWithDefaultState, but
            // starts the cell with an empty input text and registers it inline.
            val uiOrderConditionParam = availableCondition.conditionType.getInitialUIOrderConditionParam(asyncInitialParams.timeZone)
            editorParams?.applyTo(uiOrderConditionParam)

            val conditionId = UUID.randomUUID().toString()
            val cellItem = ConditionCellItem(
                UUID.randomUUID().toString(),
                conditionId,
                group.id,
                state.value.viewOnlyMode,
                false,
                availableCondition.conditionType,
                "",
                uiOrderConditionParam,
                OrderConditionMarketDataParam()
            )

            val conditionItemRef = ConditionItemRef(conditionId, cellItem)

            val andOrId = UUID.randomUUID().toString()
            val andOrItem = AndOrItem(
                UUID.randomUUID().toString(),
                andOrId,
                true,
                false,
                true,
                group.id,
                state.value.viewOnlyMode
            )

            val andOrConditionItemRef = ConditionItemRef(andOrId, andOrItem)

            // Disable the 'and' button of the current final condition.
            group.list.last().apply {
                // Only isClickable changes, so the button keeps the selected state it already had
                // and stays shown as the joint to the new cell.
                item = (item as AndOrItem).copy(isClickable = false)
            }

            group.list.addAll(listOf(conditionItemRef, andOrConditionItemRef))
            cellsById[conditionId] = conditionItemRef
            cellsById[andOrId] = andOrConditionItemRef

            orderConditionTypeToMarketDataManagerMap[availableCondition.conditionType]?.forEach { it.onConditionRemoved(conditionItemRef) }
        }
        // Counted for both paths; hasConditionCells is updated with the list, since this may be
        // the first condition.
        conditionCount++
        state.value = state.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItemsList() as List<IConditionItem>
        )
    }

    override fun onConditionCellRefUpdated(cellRef: ConditionItemRef) {
        itemRefProvider.onCellChanged(cellRef)
        onRefresh()
    }

    /**
     * With removeGroup only a discard-confirmation event is raised and nothing is removed.
     * Otherwise the cell and its 'and' button leave the group, or the whole group goes when it
     * holds only that cell; then listeners for the type are called and the count, ref and
     * placeholder are dropped.
     */
    override fun onConditionCellRemoved(cellRefId: String, removeGroup: Boolean) {
        val cell = (cellsById[cellRefId]?.item as? ConditionCellItem)!!

        if (removeGroup) {
            state.value = state.value.copy(showDiscardConditionDialogEvent = ConditionItemHolder(cell))
            return
        }

        val group = groups.firstOrNull { it.id == cell.groupId } ?: return
        // Size 2 means exactly one cell plus its 'and' button.
        if (group.list.size != 2) {
            val indexOfRemovedItemRef = group.list.indexOfFirst { it.item.id == cell.id }
            // A cell's 'and' button always follows it, so the last cell sits at size - 2.
            val wasLastItem = indexOfRemovedItemRef == group.list.size - 2

            // Remove the condition and its 'and/or' button.
            cellsById.remove(group.list[indexOfRemovedItemRef + 1].id)
            group.list.removeAt(indexOfRemovedItemRef + 1)
            group.list.removeAt(indexOfRemovedItemRef)

            // Example: removing B from [A, andA, B, andB] (index 2) leaves [A, andA]; andA becomes
            // the trailing button again, is reset to unselected and clickable, and any open picker
            // in the group is closed. Removing A (index 0) needs no reset.
            if (indexOfRemovedItemRef > 0 && wasLastItem) {
                // Re-enable the 'and' button for the new last condition.
                val joinItemRef = group.list[indexOfRemovedItemRef - 1]
                val andOrItem = joinItemRef.item as AndOrItem
                joinItemRef.item = andOrItem.copy(isClicked = false, isClickable = true)
                group.searchListItemRef = null
            }
        } else {
            val groupRemovedItemRefIndex = groups.indexOf(group)

            val wasLastGroup = groups.size - 1 == groupRemovedItemRefIndex
            groups.removeAt(groupRemovedItemRefIndex)
            group.andOrConditionItemRef?.let { cellsById.remove(it.id) }
            // In a one-cell group, index 1 holds that cell's 'and' button.
            cellsById.remove(group.list[1].id)

            if (groups.isEmpty()) {
                // Add first condition
                emptyStateConditions = createAvailableConditionList()
            } else if (wasLastGroup) {
                // Re-enable the 'or' button for the last group
                groups.last().andOrConditionItemRef?.let { junctionRef ->
                    val andOrItem = junctionRef.item as AndOrItem
                    junctionRef.item = andOrItem.copy(isClicked = false, isClickable = true)
                }
                emptyStateConditions = null
            }
        }

        conditionCount--

        orderConditionTypeToMarketDataManagerMap[cell.conditionType]?.forEach { it.onConditionChanged(cell) }
        cellsById.remove(cell.conditionItemRefId)
        marketDataItems.remove(cellRefId)

        state.value = state.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItemsList() as List<IConditionItem>
        )
    }

    override fun onRefresh() {
        refreshState()
    }

    override fun clearFocus() {
        state.value = state.value.copy(closeSoftKeyboardEvent = OrderConditionsStrings())
    }

    /**
     * Picker entries for each offered type allowed for the selected account or allocation, with
     * fresh ids on every call; e.g. three allowed types flag index 0 as first and index 2 as last.
     * A null parentId makes a selection open a new group.
     */
    fun createAvailableConditionList(parentId: String? = null): List<AvailableConditionItem> {
        val filteredItems = availableConditionList.availableConditions.filter { availableCondition ->
            parseConditionType(availableCondition.conditionKey).allowed(params.selectedAccountOrAllocId)
        }

        return filteredItems.mapIndexed { index, availableCondition ->
            AvailableConditionItem(
                UUID.randomUUID().toString(),
                parentId,
                parseConditionType(availableCondition.conditionKey),
                index == 0,
                index == filteredItems.size - 1,
                null
            )
        }
    }

    /**
     * Builds one condition cell and its trailing 'and' button and registers both in cellsById;
     * needs asyncInitialParams and the listener map to be assigned.
     */
    fun createCellPlusAndItemWithDefaultState(
        parentId: String,
        type: ConditionCellDelegate,
        paramValue: OrderConditionParam? = null,
        editorParams: OrderConditionsToolSearchResultHolder? = null
    ): MutableList<ConditionItemRef> {
        // A stored param is converted to UI form in the order's zone, otherwise the type's default
        // is used; editor params then overwrite fields of that object in place.
        val initialUiOrderConditionParams = paramValue?.let {
            UIOrderConditionParam.toUiParam(it, asyncInitialParams.timeZone)
        } ?: type.getInitialUIOrderConditionParam(asyncInitialParams.timeZone)

        editorParams?.applyTo(initialUiOrderConditionParams)

        val conditionId = UUID.randomUUID().toString()
        val cellItem = ConditionCellItem(
            UUID.randomUUID().toString(),
            conditionId,
            parentId,
            state.value.viewOnlyMode,
            false,
            type,
            type.getInputCellValue(initialUiOrderConditionParams),
            initialUiOrderConditionParams,
            OrderConditionMarketDataParam()
        )

        val conditionItemRef = ConditionItemRef(conditionId, cellItem)

        val andOrId = UUID.randomUUID().toString()
        val andOrItem = AndOrItem(
            UUID.randomUUID().toString(),
            andOrId,
            true,
            false,
            true,
            parentId,
            state.value.viewOnlyMode
        )

        val andOrConditionItemRef = ConditionItemRef(andOrId, andOrItem)

        // Listeners registered for this type receive the new cell's ref.
        orderConditionTypeToMarketDataManagerMap[type]?.forEach { it.onConditionRemoved(conditionItemRef) }
        cellsById[conditionId] = conditionItemRef
        cellsById[andOrId] = andOrConditionItemRef

        return mutableListOf(conditionItemRef, andOrConditionItemRef)
    }

    /**
     * A new OR-group with top and bottom edge items, one cell plus its 'and' button, and the
     * group's own 'or' button, which is registered in cellsById before the cell.
     */
    fun createSingleItemGroupWithDefaultState(
        type: ConditionCellDelegate,
        paramValue: OrderConditionParam? = null,
        editorParams: OrderConditionsToolSearchResultHolder? = null
    ): ConditionGroup {
        val parentId = UUID.randomUUID().toString()

        val andOrId = UUID.randomUUID().toString()
        val andOrItem = AndOrItem(
            UUID.randomUUID().toString(),
            andOrId,
            false,
            false,
            true,
            parentId,
            state.value.viewOnlyMode
        )

        val andOrConditionItemRef = ConditionItemRef(andOrId, andOrItem)
        cellsById[andOrId] = andOrConditionItemRef

        val topLeftVerticalLineItem = GroupVerticalEdgeItem(
            UUID.randomUUID().toString(),
            true
        )

        val conditionItems = createCellPlusAndItemWithDefaultState(
            parentId = parentId,
            type = type,
            paramValue = paramValue,
            editorParams = editorParams
        )

        val bottomLeftVerticalLineItem = GroupVerticalEdgeItem(
            UUID.randomUUID().toString(),
            false
        )

        return ConditionGroup(
            id = parentId,
            topEdge = topLeftVerticalLineItem,
            list = conditionItems,
            bottomEdge = bottomLeftVerticalLineItem,
            searchListItemRef = null,
            andOrConditionItemRef = andOrConditionItemRef
        )
    }

    /**
     * Open, so a subclass can change how condition keys map to delegates; picker entries and
     * rebuilt cells both go through it.
     */
    open fun parseConditionType(conditionKey: String): ConditionCellDelegate {
        return OrderConditionType.findByKey(conditionKey)
    }

    /**
     * Closes the first group found with an open picker and deselects that group's trailing 'and',
     * the button that opened it.
     */
    fun finishPendingGroup() {
        val group = groups.firstOrNull { it.searchListItemRef != null } ?: return
        group.searchListItemRef = null
        val lastOperatorItemRef = group.list.last()
        lastOperatorItemRef.item = (lastOperatorItemRef.item as AndOrItem).copy(isClicked = false)
    }

    /**
     * Rebuilds the outer picker only while it is shown, so its entries are filtered again with
     * fresh ids.
     */
    fun refreshEmptyStateConditions() {
        if (emptyStateConditions != null) {
            emptyStateConditions = createAvailableConditionList()
        }
    }

    fun refreshState() {
        state.value = state.value.copy(
            list = buildItemsList() as List<IConditionItem>
        )
    }

    /**
     * Skips rebuilding while the list is still empty, i.e. before prepareInitialState, when
     * buildItemsList would read unassigned items.
     */
    fun refreshStateIfNotEmpty() {
        if (state.value.list.isNotEmpty()) {
            refreshState()
        }
    }

    /**
     * One OR-group. list alternates condition cell and 'and' button and ends with a button;
     * andOrConditionItemRef is the group's 'or' button, null only after view-only pruning;
     * searchListItemRef is the picker opened inside this group.
     */
    inner class ConditionGroup(
        val id: String,
        var topEdge: GroupVerticalEdgeItem,
        var list: MutableList<ConditionItemRef>,
        var bottomEdge: GroupVerticalEdgeItem,
        var searchListItemRef: List<AvailableConditionItem>?,
        var andOrConditionItemRef: ConditionItemRef? // 'Or' button.
    ) {
        // Condition cells that cannot be displayed yet are replaced by placeholder items.
        fun buildItems(): List<Any> {
            val items = mutableListOf<Any>()
            // Items come out as top edge, cells and 'and' buttons, the group's picker, bottom
            // edge, then the 'or' button.
            items.add(topEdge)
            items.addAll(list.map { conditionItemRef ->
                if (conditionItemRef.item.isConditionCell) {
                    val cell = conditionItemRef.item as ConditionCellItem
                    var cellItem: Any = cell
                    val isCellValueFilled = cell.conditionType.isInputCellFilled(cell.uiOrderConditionParam) == true
                    val initialValueState = getItemRefProvider().getInitialValueState(conditionItemRef.id)
                    val isAwaitingInitialValue = initialValueState != null && initialValueState.isLoading
                    // A cell stays hidden while its type takes an initial value from market data,
                    // its input is empty and the tracker reports loading; isReadyToDisplay must
                    // also hold before the cell replaces its placeholder.
                    val canShowCell = !cell.conditionType.supportsMarketDataInitialValue() || isCellValueFilled || !isAwaitingInitialValue
                    if (cell.conditionType.isReadyToDisplay(cell) && canShowCell) {
                        if (marketDataItems[cell.conditionItemRefId] != null) {
                            marketDataItems.remove(cell.conditionItemRefId)
                        }
                    } else {
                        // Reusing the stored placeholder keeps its id stable across rebuilds.
                        var placeholder = marketDataItems[cell.conditionItemRefId]
                        if (placeholder == null) {
                            placeholder = PlaceholderItem(
                                UUID.randomUUID().toString(),
                                cell.conditionItemRefId,
                                !state.value.viewOnlyMode
                            )
                            marketDataItems[cell.conditionItemRefId] = placeholder
                        }
                        cellItem = placeholder
                    }
                    cellItem
                } else {
                    conditionItemRef.item
                }
            })
            searchListItemRef?.let { availableConditions ->
                items.addAll(availableConditions)
            }
            items.add(bottomEdge)
            andOrConditionItemRef?.let {
                items.add(it.item)
            }
            return items
        }
    }

    fun MutableList<Any>.collectAllItems() {
        // All groups first, then the outer picker, matching the on-screen order.
        groups.forEach { addAll(it.buildItems()) }
        emptyStateConditions?.let { addAll(it) }
    }

    fun getHeaderItem(): ConditionHeaderItem = orderConditionsHeaderItem

    fun getParams(): OrderConditionsFragmentParams = params

    fun getGfisItem(): GfisItem = gfisItem

    fun clearAttemptToAddEvent() {
        // The clear methods set the field on the current state object instead of emitting a copy,
        // so collectors see no new value; the next copy of the state carries the null.
        state.value.attemptToAddConditionOverMaxLimitEvent = null
    }

    fun clearDiscardDialogEvent() {
        state.value.showPriceTriggerSelectorEvent = null
    }

    fun clearDatePickerEvent() {
        state.value.showDatePickerEvent = null
    }

    fun clearTimePickerEvent() {
        state.value.showTimePickerEvent = null
    }

    fun clearContractSearchEvent() {
        state.value.showContractSearchEvent = null
    }

    fun clearRemoveConditionEvent() {
        state.value.showDiscardConditionDialogEvent = null
    }

    fun clearOrderRulesUpdatedEvent() {
        state.value.closeSoftKeyboardEvent = null
    }

    fun clearNotAllCellsFilledErrorEvent() {
        state.value.showNotAllCellsFilledErrorEvent = null
    }

    fun clearStandaloneLteErrorEvent() {
        state.value.showStandaloneLteTimeConditionErrorEvent = null
    }

    fun clearSelectedDateTimeErrorEvent() {
        state.value.showSelectedDateTimeOccurInThePastErrorEvent = null
    }

    /**
     * Flattens groups into stored form: the first cell of the first group gets no operator, the
     * first cell of each later group gets "or", every other cell "and". Example: [A, B] and [C]
     * gives A null, B "and", C "or".
     */
    fun buildOrderConditionsMessage(): OrderConditionsMessage {
        val conditions = mutableListOf<OrderCondition>()

        var conditionIndex = 0
        groups.forEach { group ->
            var groupConditionIndex = 0
            group.list.forEach {
                if (it.item.isConditionCell) {
                    val operator = if (conditionIndex == 0 && groupConditionIndex == 0) {
                        null
                    } else if (groupConditionIndex == 0) {
                        "or"
                    } else {
                        "and"
                    }

                    (it.item as ConditionCellItem).let { item ->
                        val clientParam = UIOrderConditionParam.toOrderConditionParam(item.uiOrderConditionParam)
                        conditions.add(
                            OrderCondition(
                                item.conditionType.key(),
                                operator,
                                item.conditionType.getCleanOrderConditionParamForResult(clientParam)
                            )
                        )
                    }
                }
                // Buttons advance this index too, but only the zero value matters, and index 0 is
                // always the group's first cell.
                groupConditionIndex++
            }
            conditionIndex++
        }

        return OrderConditionsMessage(
            OrderConditionDetails(
                orderConditionsHeaderItem.isCancelOrder,
                allowExtHoursItem.isChecked,
                conditions
            )
        )
    }

    /**
     * Compares the current message with the baseline from prepareInitialState using equals. When
     * both condition lists are empty it reports no change, even if the cancel or ext-hours flag
     * was toggled.
     */
    fun hasChanges(): Boolean {
        val currentMessage = buildOrderConditionsMessage()
        if (orderConditionsMessageBeforeModification.orderConditions.conditionList.isEmpty() && currentMessage.orderConditions.conditionList.isEmpty()) {
            return false
        }
        return orderConditionsMessageBeforeModification != currentMessage
    }

    fun isValid(): Boolean {
        if (conditionCount != 0) {
            // Date/time '<=' conditions cannot be used on their own
            val onlyStandaloneLte = groups.all { group ->
                group.list.all { conditionItemRef ->
                    if (conditionItemRef.item.isConditionCell) {
                        val item = conditionItemRef.item as ConditionCellItem
                        item.conditionType == OrderConditionType.DATE_TIME && item.uiOrderConditionParam.valueOp == "<="
                    } else {
                        true
                    }
                }
            }
            if (onlyStandaloneLte) {
                state.value = state.value.copy(showStandaloneLteTimeConditionErrorEvent = OrderConditionsFormat())
                return false
            }
        }

        // Each empty cell is marked as an error, not just the first, and the list is rebuilt only
        // when something was marked.
        var hasEmptyCells = false
        for (group in groups) {
            for (conditionItemRef in group.list) {
                if (!conditionItemRef.item.isConditionCell) {
                    continue
                }
                val item = conditionItemRef.item as ConditionCellItem
                if (item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false) {
                    conditionItemRef.item = item.copy(isError = true)
                    hasEmptyCells = true
                }
            }
        }

        if (hasEmptyCells) {
            state.value = state.value.copy(
                list = buildItemsList() as List<IConditionItem>,
                showNotAllCellsFilledErrorEvent = OrderConditionsUtils()
            )
        }
        return !hasEmptyCells
    }

    fun getSelectedCellData(): List<OrderRulesMarketDataManager.ConditionPriceRuleResult> {
        // Reads from the published list, so cells currently shown as placeholders are left out.
        return state.value.list.filterIsInstance<ConditionCellItem>().mapNotNull { it.marketDataParam.conditionPriceRuleResult }
    }

    fun getItemRefProvider(): OrderConditionsInitialValueTracker = itemRefProvider

    fun getCellCountInternal(): Int = conditionCount

    /**
     * Looks up a picker entry by id in the outer picker first, then in each group's own picker.
     */
    fun findConditionById(id: String): AvailableConditionItem? {
        emptyStateConditions?.firstOrNull { it.id == id }?.let { result ->
            return result
        }

        groups.forEach { group ->
            group.searchListItemRef?.firstOrNull { it.id == id }?.let { result ->
                return result
            }
        }

        return null
    }

    fun findSelectableCellItem(id: String): ConditionCellItem? {
        // Matches the item id, not the ConditionItemRef id that cellsById uses.
        groups.forEach { group ->
            group.list.firstOrNull { it.item.id == id && it.item.isConditionCell }?.let { itemRef ->
                return itemRef.item as ConditionCellItem
            }
        }

        return null
    }

    /**
     * Sets which listeners receive cell add, remove and change calls per condition type. The
     * tracker and registry are single shared instances and are also handed to some
     * ConditionCellManager instances; types with no entry get no listener calls. Open, so a
     * subclass can supply another map.
     */
    open fun createMarketDataManagerMap(
        logoManager: CompanyLogoConditionHandler,
        params: OrderConditionsFragmentParams
    ): Map<ConditionCellDelegate, List<OrderConditionsListener>> {
        return mapOf<ConditionCellDelegate, List<OrderConditionsListener>>(
            OrderConditionType.DAILY_PNL to listOf(
                ConditionPnlUpdater(this, params.selectedAccountOrAllocId)
            ),
            OrderConditionType.MARGIN_CUSHION to listOf(
                AccountCushionConditionTracker(this, params.selectedAccountOrAllocId)
            ),
            OrderConditionType.LAST_PRICE to listOf(
                itemRefProvider,
                cellProvider,
                ConditionCellManager(this, ConditionCellManager.fullFlags, listOf(itemRefProvider, cellProvider)),
                logoManager,
                OrderRulesMarketDataManager(this)
            ),
            OrderConditionType.VOLUME to listOf(
                itemRefProvider,
                ConditionCellManager(this, ConditionCellManager.tradingFlags, listOf(itemRefProvider)),
                logoManager
            ),
            OrderConditionType.CHANGE_PERCENT to listOf(
                ConditionCellManager(this, ConditionCellManager.eventFlags),
                logoManager
            ),
            OrderConditionType.FEE_RATE to listOf(
                ConditionCellManager(this, ConditionCellManager.detailFlags),
                logoManager
            ),
            OrderConditionType.SHORTABLE_SHARES to listOf(
                itemRefProvider,
                ConditionCellManager(this, ConditionCellManager.priceFlags, listOf(itemRefProvider)),
                logoManager
            ),
            OrderConditionType.INSTRUMENTS_TRADED to listOf(
                ConditionCellManager(this, ConditionCellManager.companyNameFlags),
                logoManager
            )
        )
    }

    /**
     * True while at least one cell is shown as a placeholder.
     */
    fun hasMarketDataItems(): Boolean = marketDataItems.isNotEmpty()

    fun getCellProvider(): ConditionCellRegistry = cellProvider

    /**
     * Read-only view of the state for collectors; all writes go through the private
     * MutableStateFlow.
     */
    val stateFlow: StateFlow<OrderConditionsViewState> get() = state

    val stateValue: OrderConditionsViewState get() = state.value

    companion object
}
