/*
 * Keeps market-data subscriptions for the conids of the selected local watchlist and passes usable
 * records to the launchpad fragment. Each record is first subscribed with unsubscribeListener for
 * one field. Once a security type arrives, that listener removes itself, marks the record required
 * or not, and schedules a short timer. The timer's refresh subscribes required records, up to
 * maxItems, with recordSubscriber for the full field set, then updates the fragment.
 * recordSubscriber forwards later changes to the fragment as a RecordListener.
 */
package atws.activity.tradelaunchpad

import app.contracts.ContractOpener
import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.quotes.QuotePageType
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import atws.shared.persistent.LocalWatchlist as WatchlistRecord
import control.Control
import control.ContractProvider
import control.Record
import control.RecordListener
import java.util.Timer
import java.util.TimerTask

class TradeLaunchpadQuotesSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    private var selectedPage: WatchlistRecord? = null
    private var timer: Timer? = null
    private val refreshTask = Runnable { refreshQuotes() }
    /**
     * Maps each record to whether its type is in requiredTypes and stays false until the type is
     * known. mutableMapOf keeps insertion order, so the watchlist order is preserved.
     */
    private val subscribedRecords: MutableMap<Record, Boolean> = mutableMapOf()
    /**
     * Caps how many required records collectSubscribed returns; the default is 20.
     */
    private var maxItems = 20

    private val recordSubscriber: ContractProvider = object : ContractProvider {
        override fun getContractInfo(): FlagSet = buildDefaultFields()
        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            (getFragment() as? RecordListener)?.onRecordUpdated(record)
        }
    }

    private val unsubscribeListener: ContractProvider = object : ContractProvider {
        override fun getContractInfo(): FlagSet = fields
        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            // Changes that arrive before a security type is known are ignored, and the listener
            // stays subscribed until a type arrives.
            if (record.secType() == null) return
            record.unsubscribe(this, true)
            val required = requiredTypes.contains(SecurityType.fromCode(record.secType()))
            // The map write is queued on the worker, the same way subscribeAll and refreshRecords
            // run.
            postToWorker {
                subscribedRecords[record] = required
                if (required) {
                    scheduleTimer()
                }
            }
        }
    }

    private fun refreshQuotes() {
        postToWorker { refreshRecords() }
    }

    private fun refreshRecords() {
        // Only records whose subscribe call returns true are sent in the records request.
        val filtered = collectSubscribed()
            .mapNotNull { filterSubscribed(it, recordSubscriber) }
        unsubscribeRecords(filtered)
        postCheckStates()
    }

    private fun subscribeAll() {
        // Listeners from the previous page are removed before the new page is subscribed.
        unsubscribeAll()
        // With no selected page, nothing is subscribed after clearing.
        val page = selectedPage ?: return
        val conids = page.conids()
        val records = mutableListOf<Record>()
        conids.forEach { conid ->
            val record = Control.instance().getRecord(conid)
            records.add(record)
        }
        records.forEach { subscribedRecords[it] = false }
        // The map was just cleared, so its keys are exactly this page's records.
        val unSubbedRecords = subscribedRecords.keys.mapNotNull { filterSubscribed(it, unsubscribeListener) }
        unsubscribeRecords(unSubbedRecords)
        scheduleTimer()
    }

    private fun unsubscribeRecords(records: List<Record>) {
        // An empty list sends no request.
        if (records.isNotEmpty()) {
            Control.instance().sendRecordsList(records)
        }
    }

    override fun postCheckStates() {
        super.postCheckStates()
        postToUi { refreshFragment() }
    }

    private fun filterSubscribed(record: Record, listener: ContractProvider): Record? {
        return if (!record.subscribe(listener, true)) null else record
    }

    private fun filterUnsubscribed(record: Record, listener: ContractProvider): Record? {
        return if (!record.unsubscribe(listener, true)) null else record
    }

    /**
     * Synchronized with the cancel in onUnsubscribe, so the timer field is not replaced while it
     * is being cancelled.
     */
    @Synchronized
    private fun scheduleTimer() {
        // The timer is reused across calls. Each call queues a new 100 ms refresh, so several type
        // arrivals close together each trigger a refresh.
        val activeTimer = timer ?: Timer().also { timer = it }
        activeTimer.purge()
        activeTimer.schedule(object : TimerTask() {
            override fun run() {
                refreshTask.run()
            }
        }, 100)
    }

    private fun refreshFragment() {
        (getFragment() as? TradeLaunchpadQuotesFragment)?.updateQuotes()
    }

    fun collectSubscribed(): List<Record> {
        return subscribedRecords
            .filter { it.value }.keys
            .take(maxItems)
    }

    private fun unsubscribeAll() {
        val activeRecords = subscribedRecords.keys.toList()
        val disposableRecords = activeRecords.mapNotNull {
            // Both listeners are removed, and the record is sent if either unsubscribe returned
            // true.
            val unsubscribedReq = filterUnsubscribed(it, unsubscribeListener)
            val unsubscribedTicks = filterUnsubscribed(it, recordSubscriber)
            if (unsubscribedReq != null || unsubscribedTicks != null) it else null
        }
        unsubscribeRecords(disposableRecords)
        subscribedRecords.clear()
    }

    private fun loadSelectedPage() {
        val newestData = WatchlistToCcpStorageMgr.getLocalWatchlists(QuotePageType.WATCHLIST)
        // With no watchlists, the previous selectedPage stays.
        if (newestData.isNotEmpty()) {
            val persistentStorage = UserPersistentStorage.instance()
            val selected = persistentStorage?.selectedWatchlistId()
            // The selection matches the stored id against watchlist ids, then against titles, then
            // falls back to the first watchlist; the result is stored back.
            selectedPage = newestData
                .firstOrNull { StringUtils.areEqual(selected, it.getId()) }
                ?: newestData.firstOrNull { StringUtils.areEqual(selected, it.getTitle()) }
                        ?: newestData[0]
            persistentStorage?.storeSelectedWatchlistId(selectedPage?.id())
        }
    }

    fun setMaxItems(newValue: Int = 20) {
        // Only a real change of the cap triggers a resubscribe.
        if (maxItems != newValue) {
            maxItems = newValue
            resubscribe()
        }
    }

    fun reload() {
        loadSelectedPage()
        resubscribe()
    }

    private fun hasChanged(): Boolean {
        selectedPage?.let {
            // Compares the subscribed records' contracts with the page conids as ordered lists, so
            // any difference in count or order counts as a change.
            val subscribed = subscribedRecords.map { k -> k.key.contract() }
            val stored = it.conids()
            return subscribed != stored
        }
        return false
    }

    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        // When the watchlist differs, the subscription reloads; otherwise one more timer refresh
        // gives the newly bound fragment current quotes.
        if (hasChanged()) {
            reload()
        } else {
            scheduleTimer()
        }
    }

    override fun onSubscribe() = reload()

    override fun onUnsubscribe() {
        unsubscribeAll()
        synchronized(this) {
            // A cancelled Timer cannot take new tasks, so it is dropped and the next scheduleTimer
            // creates a fresh one.
            timer?.cancel()
            timer = null
        }
    }

    override fun resubscribe() {
        postToWorker { subscribeAll() }
    }

    override fun getSubscriptionName(): String = "TradeLaunchpadQuotesSubscription"

    val selectedPageTitle: String?
        get() = selectedPage?.getTitle()

    companion object {

        private val fields = FlagSet(
            MarketDataField.tag18
        )

        private val requiredTypes = setOf(
            SecurityType.STOCK, SecurityType.INDEX, SecurityType.COMMODITY,
            SecurityType.CRYPTO, SecurityType.FUND, SecurityType.FOREX
        )

        private fun buildDefaultFields(): FlagSet = FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag19,
            MarketDataField.tag2,
            MarketDataField.tag46,
            MarketDataField.tag48,
            MarketDataField.tag470,
            MarketDataField.tag162,
            MarketDataField.tag478,
            MarketDataField.tag0,
            MarketDataField.tag15
        ).addAll(fields).addAll(ContractOpener.createFeatures())
    }
}
