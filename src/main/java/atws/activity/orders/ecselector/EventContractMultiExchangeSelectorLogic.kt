/*
 * Tracks which exchange an event contract order uses and publishes observable states for the view,
 * a one-shot utility signal, a dismiss signal and a Speed Bump warning. When a selector is given,
 * its listener callbacks rebuild the view state and, on record changes or loads, run the Speed
 * Bump check. Without a selector, the logic subscribes the initial record itself and rebuilds the
 * view state on the UI thread whenever that record updates. Consumers reset the one-shot states
 * through clearDismiss, clearUtility and deactivate after handling them.
 */
package atws.activity.orders.ecselector

import atws.shared.util.BaseUIUtil
import control.Control
import control.ContractProvider
import control.EventContractData
import control.OrderEntryTelemetryManager
import control.Record
import localization.L10nUtil
import app.marker.EventContractMultiExchangeSelectorViewState
import app.marker.ECSpeedBumpParams
import app.marker.ECSpeedBumpPositionEntry
import app.marker.UtilityHolder
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import portfolio.PositionUtils
import app.resources.StringIds
import state.ObservableState
import state.StateFactory
import utils.OrderUiUtils
import utils.PrefixedLogger2

/**
 * Holds the exchange selection state of an event contract and emits view state, dismiss and Speed Bump events.
 */
class EventContractMultiExchangeSelectorLogic(
    private val initialRecord: Record,
    private val selector: EventContractSelector?,
    private val isReadOnly: Boolean,
    private val isLocked: Boolean
) {
    private val log = PrefixedLogger2("EventContractMultiExchangeSelectorSubscriptionLogic")
    private val utilityState = StateFactory.create<UtilityHolder?>(null)
    private val dismissState = StateFactory.create<Unit?>(null)
    private val speedBumpState = StateFactory.create<ECSpeedBumpParams?>(null)

    val utilityFlow: ObservableState<UtilityHolder?> = utilityState

    val dismissFlow: ObservableState<Unit?> = dismissState

    val speedBumpFlow: ObservableState<ECSpeedBumpParams?> = speedBumpState

    /**
     * Stays null until setSelectedFlag is called, and buildViewState treats null like false, so
     * selection starts disabled.
     */
    private var selectedFlag: Boolean? = null

    private val flags = FlagSet(
        MarketDataField.tag18,
        MarketDataField.tag19,
        MarketDataField.tag478
    )

    /**
     * Used only for the standalone subscription in updateSubscription, asking for the three fields
     * in flags.
     */
    private val contractProvider = object : ContractProvider {
        override fun getContractInfo(): FlagSet = flags

        override fun onRecordChanged(record: Record) {
            // Unlike the selector listener, which writes viewState directly, this path posts the
            // rebuild to the UI thread.
            BaseUIUtil.runOnUiThread {
                viewState.value = buildViewState()
            }
        }
    }

    private val selectionListener = object : EventContractSelector.SelectionListener {
        override fun onRecordChanged(record: Record) {
            checkSpeedBump()
            viewState.value = buildViewState()
        }

        override fun onSelectionFlagChanged(selected: Boolean) {
            viewState.value = buildViewState()
            // Each flag change emits a new UtilityHolder, which clearUtility later resets to null.
            utilityState.value = UtilityHolder()
            when {
                // When no telemetry ticket or exchange info exists, the safe calls skip marking.
                selected -> OrderEntryTelemetryManager.INSTANCE.ticket?.exchangeInfo?.markPreview()
                else -> OrderEntryTelemetryManager.INSTANCE.ticket?.exchangeInfo?.markOrderEntry()
            }
        }

        override val isSingleRecord = false

        override fun onRecordLoaded(oppositeRecord: Record) {
            checkSpeedBump()
            viewState.value = buildViewState()
        }

        override fun onSelectionReset() {
            // Unit here is a plain signal, and clearDismiss resets it to null after it is handled.
            dismissState.value = Unit
        }
    }

    /**
     * Built once at construction, when selectedFlag is still null, so isSelectionEnabled is false
     * here.
     */
    private val viewState = StateFactory.create(buildViewState())
    val viewStateFlow: ObservableState<EventContractMultiExchangeSelectorViewState> = viewState

    private fun buildViewState() = EventContractMultiExchangeSelectorViewState(
        value = positionLabel(),
        isSelectionEnabled = selector?.run {
            // Selection is enabled only if more than one record is selectable, selectedFlag is
            // true, and the logic is neither read-only nor auto-selecting. For example, 2 of 3
            // records selectable with all else allowed gives true, while 1 selectable gives false.
            when {
                // automatically possible
                records.filter {
                    isSelectable(it)
                }.size > 1 -> {
                    when {
                        // selected already
                            selectedFlag == true -> when {
                                // and can change
                                !isReadOnly && !isAutoSelect -> true
                                else -> false
                            }
                        else -> false
                    }
                }
                else -> false
            }
        } ?: false,
        shouldShow = selector != null || initialRecord.canAdvance()
    )

    /**
     * Registering must follow viewState's initialization, because every listener callback writes
     * to viewState.
     */
    init {
        selector?.addListener(selectionListener)
    }

    fun clearDismiss() {
        dismissState.value = null
    }

    fun clearUtility() {
        utilityState.value = null
    }

    fun setSelectedFlag(selected: Boolean) {
        selectedFlag = selected
        viewState.value = buildViewState()
    }

    /**
     * The pending Speed Bump was handed to its sheet, so it is no longer pending.
     */
    fun deactivate() {
        // Unlike dismissSpeedBump, this leaves the selector's auto-select setting as it is.
        speedBumpState.value = null
    }

    fun dismissSpeedBump() {
        // With auto-select re-enabled, canShowSpeedBump returns false, so no further Speed Bump
        // appears while it stays on.
        selector?.enableAutoSelect()
        speedBumpState.value = null
    }

    private fun positionLabel(): String {
        return selector?.run {
            when {
                // When the selection is not best, a specific exchange record is required, and
                // requireNotNull throws if it is missing.
                selection.isBest -> {
                    L10nUtil.getString(StringIds.best)
                }
                else -> {
                    exchangeLabel(requireNotNull(selection.specificExchangeRecord)) ?: FALLBACK_LABEL
                }
            }
        } ?: exchangeLabel(initialRecord) ?: FALLBACK_LABEL
    }

    private fun canShowSpeedBump(selector: EventContractSelector): Boolean {
        // Every one of the five conditions must hold: no auto-select, editable, unlocked, a
        // specific exchange chosen and an enabled selector.
        return !selector.isAutoSelect && !isReadOnly && !isLocked && !selector.selection.isBest && selector.isEnabled()
    }

    /**
     * Check if user has position from other exchanges.
     */
    private fun checkSpeedBump() {
        // The check only runs with a selector; a standalone instance never emits a Speed Bump.
        val selector = selector ?: return
        if (!canShowSpeedBump(selector)) return

        val currentRecord = selector.effectiveRecord
        // already has position
        if (PositionUtils.hasNonZeroValue(currentRecord)) return

        val selectionRecords = selector.records
        // If any selector record lacks data, the check simply returns and runs again on the next
        // record change or load callback.
        val hasNonBestSelectionRecordNotReady = selectionRecords.any {
            it.contractDescription() == null || it.marketData() == null || exchangeLabel(it) == null
        }
        if (hasNonBestSelectionRecordNotReady) return

        val loadedRecords = selector.loadAllRecords()

        // make sure loaded record are ready
        val hasNonBestLoadedRecordNotReady = loadedRecords.any {
            it.contractDescription() == null || it.side == null || it.tradingClass() == null || exchangeLabel(it) == null
        }

        if (hasNonBestLoadedRecordNotReady) return

        // A record with no side is treated as YES, both here and for the selection records below.
        val currentSide = currentRecord.side?.codeName ?: EventContractData.Side.YES.codeName

        val conidExch = currentRecord.conidExch()
        val currentExchange = exchangeLabel(currentRecord) ?: FALLBACK_LABEL

        // skip current record
        val speedBumpPositions = selectionRecords
            // skip no position record from records list
            .filter { it != currentRecord && PositionUtils.hasNonZeroValue(it) }.mapNotNull {
                // skip incomplete position record from records list
                val recordSide = it.side?.codeName ?: EventContractData.Side.YES.codeName
                // Selection records are dropped only when they lack both a local symbol and a
                // description. isCloseAction marks an opposite side, so a current YES with another
                // record's NO gives true.
                val recordLabel = it.localSymbol() ?: it.contractDescription() ?: return@mapNotNull null
                ECSpeedBumpPositionEntry(
                    exchange = exchangeLabel(it) ?: FALLBACK_LABEL,
                    side = recordSide,
                    quantity = it.position() ?: recordLabel,
                    conIdEx = it.conidExch(),
                    isCloseAction = currentSide != recordSide
                )
            }
            // add loaded positions
            .plus(
                // skip no position or no trading class record from loaded list
                loadedRecords.filter { PositionUtils.hasNonZeroValue(it) && it.tradingClass() != null }.mapNotNull {
                    // skip incomplete loaded position record
                    val recordSide = it.side?.codeName ?: return@mapNotNull null // skip no side record
                    // Unlike selection records, loaded records with no side are dropped, and they
                    // are always marked as close actions. Quantity falls back to the label when
                    // position is null.
                    val recordLabel = it.localSymbol() ?: it.contractDescription() ?: return@mapNotNull null // skip no label record
                    ECSpeedBumpPositionEntry(
                        exchange = exchangeLabel(it) ?: FALLBACK_LABEL,
                        side = recordSide,
                        quantity = it.position() ?: recordLabel,
                        conIdEx = it.conidExch(),
                        isCloseAction = true
                    )
                }
            )


        // If no other record holds a position, no Speed Bump is shown.
        if (speedBumpPositions.isEmpty()) return

        val label = currentRecord.contract()
        val position = currentRecord.contractDescription()
        // The summary only feeds the log line, formatted as entries like "3 YES at <exchange>"
        // joined by commas.
        val string = speedBumpPositions.joinToString(separator = ", ") { "${it.quantity} ${it.side} at ${it.exchange}" }

        log.log(".checkAndEmitSpeedBump(): showing Speed Bump modal for $label with position: $position, user has position at different exchange: $string")
        speedBumpState.value =
            ECSpeedBumpParams(
                speedBumpPositions,
                currentSide,
                currentExchange,
                conidExch,
            )
    }

    /**
     * A null result is treated as data not ready yet in checkSpeedBump, and is otherwise replaced
     * by FALLBACK_LABEL.
     */
    private fun exchangeLabel(record: Record) =
        OrderUiUtils.getExchangeName(record.contract(), record.listingExchange(), record.counterparty(), false)

    /**
     * With a selector, updates arrive through selectionListener instead, so no subscription is
     * made here.
     */
    fun subscribeIfStandalone() {
        if (selector == null) {
            updateSubscription(true)
        }
    }

    fun unsubscribeIfStandalone() {
        if (selector == null) {
            updateSubscription(false)
        }
    }

    private fun updateSubscription(createNew: Boolean) {
        val isChanged = when {
            createNew -> initialRecord.subscribe(contractProvider, true)
            else -> initialRecord.unsubscribe(contractProvider, true)
        }
        // The records update is sent only when subscribe or unsubscribe returns true.
        if (isChanged) {
            Control.instance().sendRecordsUpdate(initialRecord)
        }
    }

    companion object {
        /**
         * Shown whenever no exchange name can be resolved.
         */
        private const val FALLBACK_LABEL = "—"
    }
}
