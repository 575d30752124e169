/*
 * Keeps one totals-only portfolio subscription for the selected account and passes partition and
 * visibility updates to registered listeners. Each listener registers a list of row-type flags.
 * The union of all lists is encoded into the subscription, which is requested again whenever the
 * size of that union changes. A dummy listener carrying the app's default flags joins with the
 * first listener and leaves when it is the only one left. An account change tears the subscription
 * down with cleanup(false) and rebuilds it through init while keeping the listeners.
 */
package atws.activity.portfolio

import account.Account
import account.AccountFilter
import atws.shared.persistent.ConfigStorage
import control.AppType
import control.Control
import portfolio.Partition
import portfolio.PartitionFlags
import app.portfolio.base.ZalbeVioLogic
import zalbevio.PortfolioListener
import zalbevio.ZalbeVio
import zalbevio.ZalbeVioType
import utils.PrefixedLogger2

object PortfolioTotalsManager : AccountFilter, PortfolioListener {

    private val logger = PrefixedLogger2("PortfolioTotalsManager")

    /**
     * Null until init finds a selected account; a non-null value also keeps init from running
     * twice.
     */
    private var portfolioTotals: ZalbeVio? = null

    /**
     * Built from the first delta and merged with each later one; reset to null by cleanup.
     */
    private var partition: Partition? = null

    /**
     * Null means no visibility has been reported yet.
     */
    internal var isVisible: Boolean? = null

    private val listenerToFlagsMap: MutableMap<PortfolioTotalsListener, List<String?>> = mutableMapOf()

    private val dummyListener = DummyPortfolioTotalsListener()
    /**
     * Non-null only in the ATWS app when default totals are not skipped in ConfigStorage.
     */
    private var dummyListenerFlags: List<String?>? = null

    fun resubscribeDataIfNeeded() {
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    /**
     * Listeners registered with an empty flag list do not count as present.
     */
    private fun listenersPresent(): Boolean {
        val requiredFlags = listenerToFlagsMap.map { it.value }
        return requiredFlags.any { it.isNotEmpty() }
    }

    private fun requestPortfolioTotalsWithCurrentFlags() {
        val portfolioTotals = portfolioTotals
        if (portfolioTotals == null) {
            logger.err(".requestPortfolioTotalsWithCurrentFlags Attempted to get portfolio totals data without row type flags.")
            return
        }
        requestPortfolioTotalsWithFlags(portfolioTotals, getRowTypesFlag(currentFlags))
    }

    /**
     * Extra flags are built only when row types are requested, appending the client, zero, margin
     * and fx codes in that order.
     */
    private fun requestPortfolioTotalsWithFlags(p: ZalbeVio, rowTypes: String?) {
        val clientPositionsRowsExtraFlags: StringBuilder? = if (rowTypes != null) {
            StringBuilder().apply {
                ZalbeVioLogic.appendClientCode(this)
                ZalbeVioLogic.appendZeroCode(this)
                ZalbeVioLogic.appendMarginCode(this)
                ZalbeVioLogic.appendFxCode(this)
            }
        } else {
            null
        }

        p.subscribeDefault(
            rowTypes,
            clientPositionsRowsExtraFlags?.toString())
    }

    private fun getRowTypesFlag(requiredTypes: Collection<String?>): String? {
        if (requiredTypes.isEmpty()) {
            return null
        }
        // The first character of the encoded flags is dropped and "1," is put in front; an empty
        // collection gives null instead.
        return PartitionFlags().apply { requiredTypes.forEach { add(it) } }.encodedFlags.substring(1).let { "1,$it" }
    }

    /**
     * Both callbacks default to no-ops, so a listener overrides only what it uses.
     */
    interface PortfolioTotalsListener {
        fun onPartitionUpdated(partition: Partition) {}
        fun onVisibilityUpdated(visible: Boolean) {}
    }

    /**
     * Without a selected account init just logs and returns, leaving portfolioTotals null so a
     * later call can try again. It subscribes only when some listener already holds flags.
     */
    fun init() {
        if (portfolioTotals != null) {
            return
        }
        Control.instance().let { control ->
            val account = control.selectedAccount()
            if (account == null) {
                logger.log(".init skip due to missing account")
                return
            }
            val appType = AppType.currentApp()
            dummyListenerFlags = if (appType == AppType.ATWS && !ConfigStorage.instance
                .skipDefaultTotals()
            ) appType.portfolioTotalsFlags() else null
            portfolioTotals = control.getPortfolio(account, ZalbeVioType.TOTALS_ONLY).apply {
                addListener(this@PortfolioTotalsManager)
            }
            control.addAccountListener(this)
            if (listenersPresent()) {
                requestPortfolioTotalsWithCurrentFlags()
            }
        }
    }

    fun getLastPartition(): Partition? = partition

    fun isVisible(): Boolean? = isVisible

    fun cleanup(clearListeners: Boolean) {
        Control.instance().removeAccountListener(this)
        portfolioTotals?.removeListenerAndUnsubscribe(this, false)
        portfolioTotals = null
        partition = null
        // Listeners receive an empty Partition so they clear their totals. With clearListeners
        // false, the map and isVisible survive, so the following init subscribes again with the
        // same flags.
        listenerToFlagsMap.forEach { it.key.onPartitionUpdated(Partition()) }
        if (clearListeners) {
            isVisible = null
            listenerToFlagsMap.clear()
        }
    }

    override fun onPartitionChanged(p: ZalbeVio?, delta: Partition?) {
        // The first delta becomes the partition and later deltas merge into it.
        partition?.merge(delta) ?: run {
            partition = delta
        }
        // If no visibility has been reported yet, the first data marks the totals visible.
        isVisible ?: onVisibilityChanged(p, true)
        partition?.let { np ->
            listenerToFlagsMap.forEach { it.key.onPartitionUpdated(np) }
        }
    }

    override fun onVisibilityChanged(p: ZalbeVio?, visible: Boolean) {
        // Listeners are notified only on an actual change.
        if (this.isVisible != visible) {
            this.isVisible = visible
            listenerToFlagsMap.forEach { it.key.onVisibilityUpdated(visible) }
        }
    }

    override fun accountSelected(account: Account?) {
        cleanup(false)
        init()
    }

    /**
     * The size of the flag union is compared before and after adding. Example: with flags {A,B}, a
     * listener with {B} leaves the size at 2, so it gets the cached partition and visibility at
     * once; a listener with {C} raises it to 3 and triggers a new request. Unknown visibility is
     * reported as false.
     */
    fun addListener(listener: PortfolioTotalsListener, requiredFlags: List<String?>) {
        if (portfolioTotals == null) {
            init()
        }
        val preAddFlags = currentFlags.size
        dummyListenerFlags?.let { df ->
            if (listenerToFlagsMap.isEmpty()) {
                listenerToFlagsMap[dummyListener] = df
            }
        }
        listenerToFlagsMap[listener] = requiredFlags
        if (listenersPresent()) {
            when {
                currentFlags.size != preAddFlags -> {
                    requestPortfolioTotalsWithCurrentFlags()
                }
                partition != null -> {
                    listener.onPartitionUpdated(partition!!)
                    listener.onVisibilityUpdated(isVisible() == true)
                }
            }
        }
    }

    fun removeListener(listener: PortfolioTotalsListener) {
        val preRemoveFlagsCount = currentFlags.size
        listenerToFlagsMap.remove(listener)
        // The dummy is dropped once it is the only listener left. No remaining flags triggers
        // cleanup; a smaller flag union triggers a new request.
        if (listenerToFlagsMap.keys.singleOrNull() == dummyListener) {
            listenerToFlagsMap.remove(dummyListener)
        }
        val postRemoveFlagsCount = currentFlags.size
        when {
            postRemoveFlagsCount == 0 -> cleanup(false)
            postRemoveFlagsCount != preRemoveFlagsCount -> requestPortfolioTotalsWithCurrentFlags()
        }
    }

    /**
     * Recomputed on every access as the union of all listeners' flags, so duplicate flags count
     * once.
     */
    private val currentFlags: Set<String?>
        get() = mutableSetOf<String?>().also { s -> listenerToFlagsMap.forEach { s.addAll(it.value) } }

    /**
     * A listener which does not do anything.
     * It is registered with [dummyListenerFlags] when the first listener is added.
     */
    class DummyPortfolioTotalsListener : PortfolioTotalsListener
}
