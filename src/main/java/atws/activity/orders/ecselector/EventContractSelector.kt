/*
 * Keeps one market-data record per conIdEx string, ranks them to pick the best exchange, and
 * tracks whether the user chose that best record or a specific one. Construction loads the records
 * and computes the best one. activate() subscribes every record with the exchange listener and,
 * when enabled, each underlying spec record with the record listener; deactivate() undoes both.
 * Market-data events are handled on the UI thread, where they may re-rank the records and notify
 * SelectionListeners. Single-record listeners hear only about the effective record, while the
 * others hear about every record.
 */
package atws.activity.orders.ecselector

import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.ContractProvider
import control.Control
import control.EventContractData
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.marker.EventContractMultiExchangeParams
import app.marker.ECMultiExchangeSelection
import atws.shared.activity.orders.ExchangeList
import app.logging.StringUtils
import utils.NumberUtils

 /**
 * Event-contract-specific version of a multi-exchange selector
 */
class EventContractSelector(params: EventContractMultiExchangeParams) {

    /**
     * Read once at construction; it gates the underlying-record subscriptions in
     * subscribeIfNeeded.
     */
    private val enabled: Boolean = Control.instance().allocationHolder().isEnabledForEventContracts()
    /**
     * While false, subscribeIfNeeded does nothing, so events arriving after deactivate() cannot
     * resubscribe underlying records.
     */
    private var active: Boolean = false

    // Lowest ask first, then highest bid, then FORECASTX before other exchanges, then by exchange code
    private val sortComparator = compareBy<Record> { record ->
        when (record.side) {
            null -> Double.MAX_VALUE
            EventContractData.Side.YES -> parsePrice(record.yesAskPrice)
            EventContractData.Side.NO -> parsePrice(record.noAskPrice)
        }
    }.thenBy { record ->
        when (record.side) {
            null -> Double.MAX_VALUE
            /**
             * Negating the bid makes higher bids sort first. A missing bid becomes -(-MAX_VALUE) =
             * MAX_VALUE, so it ranks after any parsed bid.
             */
            EventContractData.Side.YES -> -(NumberUtils.parseDoubleOrNull(record.yesBidPrice) ?: -Double.MAX_VALUE)
            EventContractData.Side.NO -> -(NumberUtils.parseDoubleOrNull(record.noBidPrice) ?: -Double.MAX_VALUE)
        }
    }.thenBy { if (StringUtils.isEqualTo("FORECASTX", StringUtils.normalize(it.exchangeCode))) 0 else 1 }
        .thenBy { StringUtils.normalize(it.exchangeCode) }

    /**
     * Keeps the order of params.conIdExList, which toParams writes back. It is declared before
     * selectedRecord so that findBestRecord can read it during construction.
     */
    val records: List<Record> = params.conIdExList.map { loadRecord(it) }

    private val conIdExList: List<String> = params.conIdExList

    /** The exchanges the contract trades on. */
    fun getExchanges(): ExchangeList = ExchangeList(conIdExList)

    /**
     * Only enableAutoSelect changes this after construction; toParams passes it on.
     */
    private var autoSelect: Boolean = params.speedBumpShown

    /**
     * These checks run before selectedRecord and selection are initialised, so findBestRecord
     * never sees an empty list.
     */
    init {
        require(params.conIdExList.isNotEmpty()) { "EventContractMultiExchangeParams#conIdExList cannot be empty" }
        require(params.specificConIdEx == null || params.specificConIdEx in params.conIdExList) {
            "EventContractMultiExchangeParams#specificConIdEx must be in EventContractMultiExchangeParams#conIdExList"
        }
    }

    /**
     * After construction this changes only in ExchangeListener, when a re-ranking yields a
     * different best record.
     */
    var selectedRecord: Record = findBestRecord()
        private set
    var selection: ECMultiExchangeSelection = ECMultiExchangeSelection(params.hasNoSpecificConIdEx(), params.specificConIdEx?.let { loadRecord(it) })
        private set
    /**
     * Returns the best-ranked record when isBest is set; otherwise it returns the specific record
     * and throws if that record is null.
     */
    val effectiveRecord: Record
        get() = if (selection.isBest) selectedRecord else requireNotNull(selection.specificExchangeRecord)
    val isAutoSelect: Boolean
        get() = autoSelect

    private fun loadRecord(conIdEx: String): Record = Control.instance().getRecord(ComboContract(conIdEx), SecurityType.UNKNOWN, "0")

    /**
     * The spec is added to processedConIds even when subscribe returns false, so it is not retried
     * until unsubscribeAll clears the set. updateSubscription is called only for a new
     * subscription.
     */
    private fun subscribeIfNeeded(record: Record) {
        if (active && enabled) {
            val conId = record.comboContract?.spec ?: return
            if (conId !in processedConIds) {
                val underlyingRecord = loadRecord(conId)
                if (underlyingRecord.subscribe(recordListener, true)) {
                    Control.instance().updateSubscription(underlyingRecord)
                }
                processedConIds.add(conId)
            }
        }
    }

    /**
     * Each underlying record is reloaded from its spec. Only those whose unsubscribe returned true
     * are sent in one batched update. Clearing processedConIds lets the next activate() subscribe
     * them again.
     */
    private fun unsubscribeAll() {
        val unsubscribed = records.mapNotNull { record ->
            record.comboContract?.spec?.let { loadRecord(it) }?.takeIf { it.unsubscribe(recordListener, true) }
        }
        if (unsubscribed.isNotEmpty()) {
            Control.instance().updateSubscriptions(unsubscribed)
        }
        processedConIds.clear()
    }

    /**
     * isSingleRecord decides what arrives: single-record listeners get onRecordChanged only for
     * effectiveRecord and never get onRecordLoaded.
     */
    interface SelectionListener {
        val isSingleRecord: Boolean
        fun onRecordLoaded(record: Record)
        fun onRecordChanged(record: Record)
        fun onSelectionReset()
        fun onSelectionFlagChanged(fromPreview: Boolean)
    }

    /**
     * The listener immediately receives the current state: the effective record, or every record
     * in list order. This replay happens even if the listener was already registered.
     */
    fun addListener(listener: SelectionListener) {
        listeners += listener
        if (listener.isSingleRecord) {
            listener.onRecordChanged(effectiveRecord)
        } else {
            records.forEach(listener::onRecordChanged)
        }
    }

    fun removeListener(listener: SelectionListener) {
        listeners -= listener
    }

    /**
     * The new selection is compared with the current one first. Only when they differ is the
     * specific record checked against records, which throws before anything is assigned, and then
     * every listener gets onSelectionFlagChanged.
     */
    fun setSelection(isBestSelected: Boolean, specificConIdEx: String?, fromPreview: Boolean = false) {
        val newSelection = ECMultiExchangeSelection(isBestSelected, specificConIdEx?.let(::loadRecord), fromPreview)
        if (newSelection != selection) {
            newSelection.specificExchangeRecord?.requireAvailable()
            selection = newSelection
            listeners.forEach { it.onSelectionFlagChanged(newSelection.isFromPreview) }
        }
    }

    private fun Record.requireAvailable() {
        require(this in records) { "Record to be selected is not part of available records" }
    }

    /**
     * Registered on each record by activate(), asking for the allConIds field set.
     */
    private inner class ExchangeListener : ContractProvider {

        override fun getContractInfo(): FlagSet = allConIds

        /**
         * Handling moves to the UI thread, so selectedRecord and listeners are changed only there.
         */
        override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) = BaseUIUtil.runOnUiThread { notifyExchangeChanged(record, changes) }

        private fun notifyExchangeChanged(record: Record, changes: FixTagChangesSet?) {
            subscribeIfNeeded(record)
            // A null change set counts as a full change. Only ask-price or listing-exchange
            // changes can move the ranking's first two keys.
            var resetNeeded = changes == null
                    || changes.hasChangedValue(MarketDataField.EC_YES_ASK_PRICE)
                    || changes.hasChangedValue(MarketDataField.EC_NO_ASK_PRICE)
                    || changes.hasChangedValue(MarketDataField.LISTING_EXCHANGE)
            if (resetNeeded) {
                val newSelected = findBestRecord()
                if (selectedRecord != newSelected) {
                    selectedRecord = newSelected
                } else {
                    resetNeeded = false
                }
            }
            // Each listener gets onSelectionReset before its onRecordChanged.
            listeners.forEach { l ->
                if (resetNeeded) {
                    l.onSelectionReset()
                }
                if (l.isSingleRecord.not()) {
                    l.onRecordChanged(record)
                } else if (record == effectiveRecord) {
                    l.onRecordChanged(record)
                }
            }
        }

    }

    /**
     * Registered on underlying spec records with the smaller restrictedConIds field set. It
     * forwards updates as onRecordLoaded to listeners that are not single-record.
     */
    private inner class RecordListener : ContractProvider {

        override fun getContractInfo(): FlagSet = restrictedConIds

        override fun onRecordChanged(record: Record) = BaseUIUtil.runOnUiThread { notifyRecordListeners(record) }

        private fun notifyRecordListeners(record: Record) {
            listeners.filterNot { it.isSingleRecord }.forEach { it.onRecordLoaded(record) }
        }

    }

    private val recordListener = RecordListener()

    private val exchangeListener = ExchangeListener()

    /**
     * minWith throws on an empty list; init rules that out.
     */
    private fun findBestRecord(): Record = records.minWith(sortComparator)

    fun toParams(): EventContractMultiExchangeParams = EventContractMultiExchangeParams(
        records.map { it.conidExch() },
        selection.specificExchangeRecord?.conidExch(),
        autoSelect
    )

    fun isEnabled(): Boolean = enabled

    fun containsRecord(record: Record): Boolean = record in records

    /** A record of the selector can be chosen unless the server reported its market data unavailable. */
    fun isSelectable(record: Record): Boolean = containsRecord(record) && !record.isUnavailable

    fun enableAutoSelect() {
        autoSelect = true
    }

    /**
     * active is set first so that subscribeIfNeeded, called inside the filter, actually
     * subscribes. Only records whose exchange-listener subscribe returned true go into the single
     * batched update.
     */
    fun activate() {
        active = true
        val subscribed = records.filter {
            subscribeIfNeeded(it)
            it.subscribe(exchangeListener, true)
        }
        if (subscribed.isNotEmpty()) {
            Control.instance().updateSubscriptions(subscribed)
        }
    }

    /**
     * The underlying subscriptions are dropped before the exchange-listener ones, and each group
     * gets its own batched update.
     */
    fun deactivate() {
        active = false
        unsubscribeAll()
        val unsubscribed = records.filter { it.unsubscribe(exchangeListener, true) }
        if (unsubscribed.isNotEmpty()) {
            Control.instance().updateSubscriptions(unsubscribed)
        }
    }

    /**
     * Returns the underlying spec records and skips records without a combo spec, so the result
     * can be shorter than records.
     */
    fun loadAllRecords(): List<Record> = records.mapNotNull { it.comboContract?.spec }.map { loadRecord(it) }

    /**
     * A missing or unparsable price maps to MAX_VALUE, so that record ranks last on the ask key.
     */
    private fun parsePrice(string: String?): Double = NumberUtils.parseDoubleOrNull(string) ?: Double.MAX_VALUE

    companion object {
        /**
         * The fixed field list is extended with RecordUiUtils.secondaryColumnIds when the
         * companion is initialised.
         */
        private val allConIds: FlagSet = FlagSet(MarketDataField.Tag_14,
            MarketDataField.Tag_15,
            MarketDataField.Tag_16,
            MarketDataField.Tag_51,
            MarketDataField.Tag_565,
            MarketDataField.Tag_18,
            MarketDataField.LISTING_EXCHANGE,
            MarketDataField.Tag_478,
            MarketDataField.Tag_10,
            MarketDataField.Tag_45,
            MarketDataField.Tag_670,
            MarketDataField.Tag_5,
            MarketDataField.Tag_6,
            MarketDataField.Tag_17,
            MarketDataField.Tag_673,
            MarketDataField.Tag_674,
            MarketDataField.Tag_586,
            MarketDataField.Tag_573,
            MarketDataField.Tag_671,
            MarketDataField.Tag_672
        ).apply { addAll(RecordUiUtils.secondaryColumnIds) }

        private val restrictedConIds: FlagSet = FlagSet(MarketDataField.Tag_10,
            MarketDataField.Tag_45,
            MarketDataField.Tag_18,
            MarketDataField.LISTING_EXCHANGE,
            MarketDataField.Tag_478,
            MarketDataField.Tag_677,
            MarketDataField.Tag_670,
            MarketDataField.Tag_671,
            MarketDataField.Tag_672)
    }

    /**
     * Being a set, it ignores a duplicate add, and a single removeListener call removes the
     * listener.
     */
    private val listeners: MutableSet<SelectionListener> = mutableSetOf()

    // Specs of the underlying records already subscribed with the record listener, so they are not subscribed again
    private val processedConIds: MutableSet<String> = mutableSetOf()

}
