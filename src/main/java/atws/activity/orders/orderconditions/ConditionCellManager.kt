/*
 * Keeps market data subscriptions for the contracts shown in order condition cells, and refreshes
 * those cells when data arrives. Cell references are grouped by the Record for their condition
 * contract id. The active flag decides whether records get subscribed: onCancelCondition turns it
 * on and subscribes every record, and onAddCondition turns it off and unsubscribes them. Each
 * record event, and each reference added through onConditionRemoved, gives the cell item a fresh
 * market data group id, tells the CellChangeListeners, and asks the callback to refresh the list.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import control.Control
import control.ContractProvider
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import utils.putNestedLinked
import utils.removeNestedIf
import java.util.UUID

class ConditionCellManager(private val listUpdateListener: OrderConditionsCallback, private val flagsHolder: FlagSet, private val cellChangeListeners: List<CellChangeListener>? = null) : OrderConditionsListener,
    ContractProvider {
    /**
     * While false, adding or removing references only updates the map, and no record is subscribed
     * or unsubscribed.
     */
    private var active = false
    /**
     * Maps each Record to its cells, keyed by reference id; onConditionChanged treats a missing
     * record key as meaning no cells are left for it.
     */
    private val cellsByRecord = mutableMapOf<Record, MutableMap<String, ConditionItemRef>>()
    /**
     * Records this manager has subscribed to, checked so that a second cell on the same record
     * does not subscribe it again.
     */
    private val recordsInUse = mutableSetOf<Record>()

    /**
     * Returns the FlagSet passed in at construction, not one of the companion sets.
     */
    override fun getContractInfo() = flagsHolder

    override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) {
        // The work runs on the UI thread because it replaces cell items and refreshes the list; an
        // event for a record with no cells does nothing, not even a refresh.
        BaseTwsPlatform.runOnUiThread {
            cellsByRecord[record]?.values?.let { cells ->
                cells.forEach(this::assignNewGroup)
                listUpdateListener.onRefresh()
            }
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // onConditionRemoved never stores items without a contract id either, so there is nothing
        // to remove.
        val conid = item.uiOrderConditionParam.conditionCondIdEx ?: return
        val record = Control.instance().getRecord(conid)
        // Removes only the reference whose item id matches, so other cells on the same record keep
        // it subscribed.
        cellsByRecord.removeNestedIf(record) { ref ->
            ref.value.id == item.id
        }
        // Unsubscribes only while active, and only once no cell for this record is left.
        if (active && !cellsByRecord.containsKey(record)) {
            unsubscribeRecord(record)
        }
    }

    override fun onAddCondition() {
        // Active is cleared first so later calls stop subscribing; the keys stay in the map so
        // onCancelCondition can subscribe them again.
        active = false
        cellsByRecord.keys.forEach {
            unsubscribeRecord(it)
        }
    }


    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.value as ConditionCellItem
        val conid = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return
        val record = Control.instance().getRecord(conid)
        // The item gets a new group id and the list refreshes before the reference is stored under
        // its record.
        assignNewGroup(conditionCellRef)
        listUpdateListener.onRefresh()
        cellsByRecord.putNestedLinked(record, conditionCellRef.id, conditionCellRef)
        if (active && !recordsInUse.contains(record)) {
            subscribeRecord(record)
        }
    }

    override fun onCancelCondition() {
        // Every stored record is subscribed here, including ones already in recordsInUse.
        active = true
        cellsByRecord.keys.forEach {
            subscribeRecord(it)
        }
    }

    private fun subscribeRecord(record: Record) {
        // A records update is sent only when subscribe reports true; the record is marked as in
        // use either way.
        if (record.subscribe(this,true)) {
            Control.instance().sendRecordsUpdate(record)
        }
        recordsInUse.add(record)
    }

    private fun unsubscribeRecord(record: Record) {
        // As with subscribing, the update is sent only on a true result, and the record is dropped
        // from recordsInUse regardless.
        if (record.unsubscribe(this,true)) {
            Control.instance().sendRecordsUpdate(record)
        }
        recordsInUse.remove(record)
    }

    // Replaces the cell's item with a copy that carries a fresh market data group id
    private fun assignNewGroup(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.value as ConditionCellItem
        conditionCellRef.value = cellItem.copy(
            marketDataParam = cellItem.marketDataParam.copy(
                id = UUID.randomUUID().toString()
            )
        )
        // Listeners run after the new item has been stored, so they read the copy with the new id.
        cellChangeListeners?.forEach {
            it.onCellChanged(conditionCellRef)
        }
    }

    interface CellChangeListener {
        fun onCellChanged(conditionCellRef: ConditionItemRef)
    }

    companion object {
        /**
         * The shared leading fields that every FlagSet below, except companyNameFlags, starts
         * with.
         */
        val baseTags = arrayOf<Int>(
            MarketDataField.SYMBOL,
            MarketDataField.SEC_TYPE,
            MarketDataField.CONTRACT_DESCRIPTION_1,
            MarketDataField.CONTRACT_DESCRIPTION_2,
            MarketDataField.CONTRACT_DESCRIPTION_4,
            MarketDataField.COMPANY_NAME,
            MarketDataField.IS_EVENT_TRADING
        )

        /**
         * Each set below is baseTags followed by its own extra fields; fullFlags adds the most
         * extra fields.
         */
        val fullFlags = FlagSet(*arrayOf(
            *baseTags,
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag0,
            MarketDataField.tag2,
            MarketDataField.tag1,
            MarketDataField.tag162,
            MarketDataField.tag46,
            MarketDataField.tag470,
            MarketDataField.tag650,
        ))

        val tradingFlags = FlagSet(*arrayOf(
            *baseTags,
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag618,
            MarketDataField.tag470,
        ))



        val eventFlags = FlagSet(*arrayOf(
            *baseTags,
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag464,
            MarketDataField.tag470,
        ))

        val detailFlags = FlagSet(*arrayOf(
            *baseTags,
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag0,
            MarketDataField.tag2,
            MarketDataField.tag1,
            MarketDataField.tag46,
            MarketDataField.tag470,
        ))

        val priceFlags = FlagSet(*arrayOf(
            *baseTags,
            MarketDataField.tag19,
            MarketDataField.tag478,
            MarketDataField.tag101,
            MarketDataField.tag470,
        ))


        /** The contract columns every row showing a contract requests: the shared prefix above. */
        @JvmStatic
        fun conditionColumnIds(): Array<Int> = baseTags

        /**
         * Returns the same array instance as conditionColumnIds, so a write into one shows in
         * both; the FlagSets were built from spread copies and are not affected.
         */
        @JvmStatic
        fun mktDataFlags(): Array<Int> = baseTags

        /**
         * Holds only the company name, without the shared prefix.
         */
        val companyNameFlags = FlagSet(*arrayOf(
            MarketDataField.COMPANY_NAME
        ))

    }
}
