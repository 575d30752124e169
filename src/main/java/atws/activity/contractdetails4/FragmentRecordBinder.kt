/*
 * Connects a Record's updates to a contract-details host. The binder subscribes its listener to
 * the record, and each record event is passed to whichever host is bound when the UI thread runs.
 * Portfolio and market flags for the subscription come from a FlagProvider, which the secondary
 * constructors build from fixed flags. setFragment binds a host and at once pushes the current
 * record to it. register and unregister toggle the subscription, and subclasses change what
 * delivery does by overriding deliverRecord.
 */
package atws.activity.contractdetails4

import app.contracts.ComboContract
import control.Control
import control.FixTagChangesSet
import control.PortfolioProvider
import control.Record
import app.impact.icons.FlagSet
import portfolio.PartitionFlags

/**
 * Helps to bind/rebind/unbind section fragment:
 * registers/unregisters the record listener and delivers the record to the fragment.
 */
open class FragmentRecordBinder(val record2: Record, val flagProvider: FlagProvider) {

    /**
     * Set by register and cleared by unregister whatever the subscribe result was, so reRegister
     * only cycles a binder that was registered.
     */
    private var registered = false

    /** The bound record. */
    val conid: Record
        get() = record2

    fun conid(): Record = record2

    /** The fragment the records go to; it must be bound. */
    fun host(): ContractDetails4Host = checkNotNull(fragment) { "No fragment is bound" }

    private var fragment: ContractDetails4Host? = null

    val listener: PortfolioProvider = object : PortfolioProvider {
        // Portfolio flags are asked for only while the auth store allows portfolio access;
        // otherwise the listener reports an empty PartitionFlags.
        override fun getPortfolio(): PartitionFlags = if (Control.getInstance().authStore.isPortfolioAllowed) flagProvider.getPortfolioFlags() else PartitionFlags()

        override fun getContractInfo(): FlagSet = flagProvider.getMarketFlags()

        override fun onRecordEvent(record: Record, tags: FixTagChangesSet?) {
            // With no fragment bound when the event arrives, nothing is posted and the event is
            // dropped.
            fragment?.apply {
                hostActivity?.runOnUiThread {
                    // delivers to the fragment bound at the time the UI thread runs
                    this@FragmentRecordBinder.fragment?.let {
                        deliverRecord(it, record, tags)
                    }
                }
            }
        }
    }

    @JvmOverloads
    constructor(record: Record, mktFlags: FlagSet, partFlags: PartitionFlags? = null) : this(record, object : FlagProvider {
        // A missing partFlags becomes a new empty PartitionFlags on each call.
        override fun getPortfolioFlags(): PartitionFlags = partFlags ?: PartitionFlags()

        override fun getMarketFlags(): FlagSet = mktFlags
    })

    /**
     * Looks the record up through Control from the combo contract, then uses the same flag
     * handling as the record constructor.
     */
    constructor(conidEx: ComboContract, mktFlags: FlagSet, partFlags: PartitionFlags?) : this(Control.getInstance().getRecord(conidEx), mktFlags, partFlags)

    fun setFragment(fragment: ContractDetails4Host) {
        this.fragment = fragment

        // The host gets the current record with null tags right away, before any event comes in.
        deliverRecord(fragment, record2, null)
    }

    open fun register() {
        // A records update is sent only when subscribe reports true.
        if (record2.subscribe(listener, true)) {
            Control.getInstance().sendRecordsUpdate(record2)
        }
        registered = true
    }

    fun clearFragment() {
        fragment = null
    }

    open fun unregister() {
        if (record2.unsubscribe(listener, true)) {
            Control.getInstance().sendRecordsUpdate(record2)
        }
        registered = false
    }

    /**
     * Unregisters and registers again only if the binder is registered; an unregistered binder
     * stays idle.
     */
    fun reRegister() {
        if (registered) {
            unregister()
            register()
        }
    }

    /**
     * The base delivery hands the record and its changed tags to the host's updateRecordView.
     */
    open fun deliverRecord(fragment: ContractDetails4Host, record: Record, tags: FixTagChangesSet?) {
        fragment.updateRecordView(record, tags)
    }

    interface FlagProvider {
        fun getPortfolioFlags(): PartitionFlags

        fun getMarketFlags(): FlagSet
    }
}
