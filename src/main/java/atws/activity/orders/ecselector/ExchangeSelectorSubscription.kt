/*
 * Holds the state behind an exchange selector and publishes it through a StateFlow. The list it
 * builds has a "best" row first, then one row per record that recordManager accepts, then a
 * footer. The list is rebuilt when the listener on recordManager reports a changed record, and
 * when the adapter reports a selection. A selection is written back to recordManager and raises a
 * dismiss event that the UI clears afterwards. The listener is added in init and removed in
 * onFragmentUnbind.
 */
package atws.activity.orders.ecselector

import atws.activity.base.BaseFragmentHost
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.control.AEventSide
import control.AllowedFeatures
import control.EventContractData
import control.Record
import app.ixrarix.AlertEvent
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import resources.StringResources
import text.StringHelper
import utils.OrderUiUtils

class ExchangeSelectorSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: EventContractMultiExchangeSelectorBottomSheet.Params,
    private val recordManager: EventContractSelector,
) : StateBoundSubscription(key), ExchangeSelectorAdapter.ExchangeClickListener {

    /**
     * Throws if the side code name does not map to an AEventSide.
     */
    val side: AEventSide = requireNotNull(AEventSide.fromSide(EventContractData.Side.side(params.eventSideCodeName)))
    val sideDisplayName: String = StringResources.getString(side.displayName)
    /**
     * Starts from recordManager's current selection. After that it is kept here and pushed back in
     * onExchangeSelected.
     */
    private var selection = Selection(
        isBest = recordManager.selection.isBest,
        specificConIdEx = recordManager.selection.specificExchangeRecord?.conidExch()
    )
    /**
     * Only onRecordChanged does anything: it rebuilds the list and keeps the other State fields as
     * they are.
     */
    private val recordListener: EventContractSelector.SelectionListener = object : EventContractSelector.SelectionListener {
        override fun onRecordChanged(record: Record) {
            state.value = state.value.copy(list = itemsOf())
        }

        override fun onSelectionFlagChanged(isBestSelected: Boolean) = Unit
        override val isSingleRecord: Boolean = false
        override fun onRecordLoaded(oppositeRecord: Record) = Unit
        override fun onSelectionReset() = Unit
    }

    /**
     * Property initializers run before the init block, so state exists by the time init calls
     * itemsOf.
     */
    val state = MutableStateFlow(
        State(
            showPositionColumn = recordManager.isEnabled(),
            list = emptyList(),
            dismissEvent = null
        )
    )

    /**
     * The first list is built before the listener is registered.
     */
    init {
        state.value = state.value.copy(list = itemsOf())
        recordManager.addListener(recordListener)
    }

    override fun subscriptionName(): String = "EventContractMultiExchangeSelectorBottomSheetSubscription"

    /**
     * Builds the rows in order: best, accepted records, footer. With two accepted records A and B
     * the result is [best, A, B, footer].
     */
    private fun itemsOf(): List<IEventContractMultiExchangeSelectorItem> {
        val result = mutableListOf<IEventContractMultiExchangeSelectorItem>()

        val best = recordManager.selectedRecord

        // Takes its price and size from recordManager.selectedRecord. Its position is null, so its
        // position shows a dash and its side text stays empty.
        val bestItem = SelectableECExchangeItem(
            id = BEST_ITEM_ID,
            label = StringResources.getString(R.string.BEST_UPPERCASE),
            isSelected = selection.isBest,
            position = null,
            price = getPrimaryValue(best),
            size = getSecondaryValue(best),
            showSmartRoutingIcon = false
        )
        result.add(bestItem)

        recordManager.records.mapNotNull { record ->
            // records the selector does not accept are left out
            if (!recordManager.containsRecord(record)) return@mapNotNull null

            SelectableECExchangeItem(
                id = record.conidExch(),
                label = record.contract().let {
                    OrderUiUtils.helper.getExchangeName(
                        contract = it,
                        localExchange = record.listingExchange(),
                        primary = record.counterparty(),
                        defaultIfNone = false
                    )
                } ?: "\u2014",
                isSelected = record.conidExch() == selection.specificConIdEx,
                position = record.getReportedPositionFormatted(),
                price = getPrimaryValue(record),
                size = getSecondaryValue(record),
                showSmartRoutingIcon = if (AllowedFeatures.crownIcon.isEnabled(true)) record == best else false
            )
        }.let { list -> result.addAll(list) }

        result.add(FooterItem("footer"))

        return result
    }

    /**
     * The YES side reads the yes price. Any other side reads the no price, and getSecondaryValue
     * makes the same choice for size.
     */
    private fun getPrimaryValue(record: Record): String? {
        return when (side) {
            AEventSide.YES -> record.yesPrice()
            else -> record.noPrice()
        }
    }

    private fun getSecondaryValue(record: Record): String? {
        return when (side) {
            AEventSide.YES -> record.yesSize()
            else -> record.noSize()
        }
    }

    override fun subscribeData() = Unit
    override fun unsubscribeData() = Unit

    /**
     * BEST_ITEM_ID selects best and clears the specific exchange. Any other id is taken as a
     * record's conidExch.
     */
    override fun onExchangeSelected(id: String) {
        selection = if (id == BEST_ITEM_ID) {
            Selection(true, null)
        } else {
            Selection(false, id)
        }

        recordManager.setSelection(
            isBestSelected = selection.isBest,
            specificConIdEx = selection.specificConIdEx,
        )
        // Rebuilds the list so the radios show the new selection, and sets a fresh AlertEvent to
        // signal dismissal.
        state.value = state.value.copy(
            list = itemsOf(),
            dismissEvent = AlertEvent()
        )
    }

    companion object {
        private const val BEST_ITEM_ID = "BEST_ITEM_ID"
    }

    data class Selection(
        val isBest: Boolean,
        val specificConIdEx: String?
    )

    /**
     * dismissEvent is a var so clearDismissEvent can change it in place.
     */
    data class State(
        val showPositionColumn: Boolean,
        val list: List<IEventContractMultiExchangeSelectorItem>,
        var dismissEvent: AlertEvent?
    )

    override fun onFragmentUnbind(host: BaseFragmentHost?) {
        recordManager.removeListener(recordListener)
        super.onFragmentUnbind(host)
    }

    fun getState(): StateFlow<State> = state

    /**
     * Changes the current State object without assigning a new value, so the flow does not emit
     * again.
     */
    fun clearDismissEvent() {
        state.value.dismissEvent = null
    }

    /**
     * Uses positionLabel when positionText is empty.
     */
    private fun Record.getReportedPositionFormatted(): String? {
        return positionText.let { position ->
            if (StringHelper.isEmpty(position)) positionLabel else position
        }
    }
}
