/*
 * Keeps one upstream sparkline subscription per conid and exchange pair with the "hmds" service,
 * and fans its updates out to any number of listeners. The subscribe method answers at once from
 * an unexpired cache, then registers the listener on a single-thread dispatcher. The first
 * listener for a key creates a service callback that refreshes the cache and sends onChartUpdated
 * or onError to every current listener on Dispatchers.Default. When unsubscribe removes the last
 * listener for a key, its callback is dropped and the service unsubscribed; initialize runs from
 * the object's init and shutdown clears all of this state.
 */
package ws.services

import app.contracts.ComboContract
import app.contracts.SecurityType
import app.logging.StringUtils
import atws.shared.chart.sparkline.SparklineChartData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import utils.PrefixedLogger2
import ws.WebSocketConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object SparkChartDataManager {
    private var initialized: Boolean = false
    private lateinit var sparkChartService: SparkChartService
    /**
     * One thread runs every addSubscription and removeSubscription in submission order, so the
     * empty-set check and the removal of the last listener never interleave for a key.
     */
    private lateinit var sparkChartServiceDispatcher: ExecutorCoroutineDispatcher
    private lateinit var serviceScope: CoroutineScope
    private lateinit var listenerNotificationScope: CoroutineScope

    private val logger = PrefixedLogger2("SparkChartDataManager")

    /**
     * Attached to each launch; because both scopes use a SupervisorJob, a listener that throws is
     * logged without cancelling other pending notifications.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.error("Uncaught exception in SparkChartDataManager coroutine", exception)
        }
    }

    // Cache and subscription maps
    private val cachedCharts = ConcurrentHashMap<ComboContract, SparklineChartData>()

    // Main subscription registry - tracks all current subscriptions
    private val subscribers = ConcurrentHashMap<ComboContract, CopyOnWriteArraySet<SparkChartListener>>()

    // Service callbacks keyed by comboContract
    private val serviceCallbacks = ConcurrentHashMap<ComboContract, SparkChartService.SparkChartListener>()

    // Clean interface for listeners
    interface SparkChartListener {
        fun onChartUpdated(chart: SparklineChartData?)
        fun onError(requestId: String?, message: String?)
    }

    /**
     * Runs the first time the object is touched, so callers get a ready manager without calling
     * initialize themselves.
     */
    init {
        initialize()
    }

    /**
     * After this, initialize must run again before subscribe or unsubscribe, since cancelled
     * scopes start no new coroutines.
     */
    @Synchronized
    fun shutdown() {
        if (!initialized) return
        cachedCharts.clear()
        subscribers.clear()
        serviceCallbacks.clear()
        sparkChartService.cleanup()
        serviceScope.cancel()
        listenerNotificationScope.cancel()
        sparkChartServiceDispatcher.close()
        initialized = false
        logger.info("SparkChartDataManager cleaned up")
    }

    fun getCached(conid: Int, tradingExchange: String?): SparklineChartData? {
        if (tradingExchange == null) {
            logger.warn("SparkChartDataManager::getCached called with null tradingExchange")
            return null
        }
        val comboContract = ComboContract(conid, tradingExchange)
        return findCached(comboContract)
    }

    /**
     * Expired entries are evicted lazily here, on read; an entry that is never read again stays in
     * the map.
     */
    fun findCached(comboContract: ComboContract): SparklineChartData? {
        val cached = cachedCharts[comboContract]
        if (cached != null) {
            if (cached.isExpired()) {
                cachedCharts -= comboContract
            } else {
                return cached
            }
        }
        return null
    }

    @Synchronized
    fun initialize() {
        if (initialized) return
        sparkChartService = ServiceFactory.getService("hmds") as SparkChartService
        sparkChartServiceDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        serviceScope = CoroutineScope(sparkChartServiceDispatcher + SupervisorJob())
        listenerNotificationScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        initialized = true

        logger.info("SparkChartDataManager initialized")
    }

    /**
     * Reads the registry directly, so a listener whose subscribe is still queued on the service
     * thread reports false.
     */
    fun isSubscribed(conid: Int, tradingExchange: String?, listener: SparkChartListener): Boolean {
        val comboContract = ComboContract(conid, tradingExchange)
        return subscribers[comboContract]?.contains(listener) == true
    }

    private fun addSubscription(
        conid: Int,
        tradingExchange: String?,
        comboContract: ComboContract,
        secType: SecurityType,
        chart: SparklineChartData?,
        listener: SparkChartListener
    ) {
        // The entry is created when absent; the service subscribe below happens only when this set
        // goes from empty to holding a new listener, so a second listener or a duplicate add
        // reuses the existing stream.
        val subscriberSet = subscribers.getOrPut(comboContract) { CopyOnWriteArraySet() }
        val wasEmpty = subscriberSet.isEmpty()
        val added = subscriberSet.add(listener)
        if (wasEmpty && added) {
            val callback = object : SparkChartService.SparkChartListener {
                override fun onStateChanged(
                    service: BaseWebSocketService,
                    state: BaseWebSocketService.State,
                    type: WebSocketConnection.ErrorType?
                ) {
                    logger.debug("onServiceStatusChanged: service=$service; state=$state")
                }

                override fun onError(requestId: String?, message: String?) {
                    // Replaces the cached chart with an empty one, so later subscribers are not
                    // served the stale data.
                    cachedCharts[comboContract] = SparklineChartData.FACTORY.empty()
                    listenerNotificationScope.launch(exceptionHandler) {
                        // The listener set is read when the coroutine runs, so listeners removed
                        // in between are skipped.
                        subscribers[comboContract]?.forEach {
                            it.onError(requestId, message)
                        }
                    }
                }

                override fun onSparkline(requestId: String, chart: SparklineChartData?) {
                    if (chart != null) {
                        cachedCharts[comboContract] = chart
                    }
                    // An invalid chart was still cached above; it is then routed to onError with
                    // its own error text instead of onChartUpdated.
                    if (chart != null && !chart.isValid()) {
                        onError(requestId, chart.error)
                    } else {
                        listenerNotificationScope.launch(exceptionHandler) {
                            subscribers[comboContract]?.forEach {
                                it.onChartUpdated(chart)
                            }
                        }
                    }
                }
            }
            serviceCallbacks[comboContract] = callback
            // The cached chart's expiry is passed on, or 0 when nothing was cached; the !! holds
            // because subscribe rejects a null or empty exchange.
            sparkChartService.subscribe(
                conid,
                tradingExchange!!,
                secType,
                chart?.expires ?: 0L,
                callback
            )
        }
    }

    private fun removeSubscription(conid: Int, tradingExchange: String?, secType: SecurityType, listener: SparkChartListener) {
        val comboContract = ComboContract(conid, tradingExchange)
        // An unknown key, or a listener that was never added, leaves everything unchanged.
        val listeners = subscribers[comboContract] ?: return
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            subscribers.remove(comboContract)
            val callback = serviceCallbacks.remove(comboContract)
            if (callback != null) {
                // The service is unsubscribed only when a callback had been registered for this
                // key.
                sparkChartService.unsubscribe(conid, tradingExchange!!, secType)
            }
        }
    }

    /**
     * Pushes a one-point copy of each cached chart, built from its first avg and time values,
     * through that key's callback, which caches it and notifies listeners; keys with no callback
     * are skipped.
     */
    fun sendSimulatedFirstPoints() {
        cachedCharts.forEach { (comboContract, chart) ->
            if (chart.avg.isEmpty() || chart.time.isEmpty()) return@forEach
            val zeroPointChart = chart.copy(avg = mutableListOf(chart.avg[0]), time = mutableListOf(chart.time[0]))
            serviceCallbacks[comboContract]?.onSparkline("simulation", zeroPointChart)
        }
    }

    fun sendSimulatedLastPoints() {
        cachedCharts.forEach { (comboContract, chart) ->
            val avgData = chart.avg.toMutableList()
            if (avgData.isEmpty()) return@forEach
            val min = avgData.min()
            val max = avgData.max()
            // For avg [2, 5, 3], min 2 and max 5 give 5 - 2 + 5 = 8, which replaces 3; for a flat
            // [4, 4] the last value becomes 6.
            val last = if (min == max) min * 1.5 else max - min + max
            avgData[avgData.lastIndex] =  last
            val simulatedChart = chart.copy(avg = avgData)
            serviceCallbacks[comboContract]?.onSparkline("simulation", simulatedChart)
        }
    }

    fun subscribe(conid: Int, tradingExchange: String?, secType: SecurityType, listener: SparkChartListener) {
        // Incomplete input is only logged; the listener gets no callback at all.
        if (StringUtils.isNullOrEmpty(tradingExchange) || SecurityType.isNullOrUnknown(secType)) {
            logger.log("subscribeSparkChart() conid=$conid is not subscribed to Spark Chart, because provided data is incomplete. tradingExchange=$tradingExchange, secType=$secType")
            return
        }
        val comboContract = ComboContract(conid, tradingExchange)
        val cachedChart = findCached(comboContract)

        if (cachedChart != null) {
            // The cached chart is delivered before registration finishes, so the listener may also
            // receive the next live update soon after.
            listenerNotificationScope.launch(exceptionHandler) {
                listener.onChartUpdated(cachedChart)
            }
        }

        serviceScope.launch(exceptionHandler) {
            try {
                addSubscription(conid, tradingExchange, comboContract, secType, cachedChart, listener)
            } catch (e: Exception) {
                logger.error("Error in subscription process for conid=$conid", e)
                listenerNotificationScope.launch(exceptionHandler) {
                    listener.onError(null, "Subscription process failed: ${e.message}")
                }
            }
        }
    }

    fun unsubscribe(conid: Int, tradingExchange: String?, secType: SecurityType, listener: SparkChartListener) {
        // Unlike subscribe, incomplete input throws at once on the caller's thread, even when the
        // exchange is an empty string rather than null.
        if (StringUtils.isNullOrEmpty(tradingExchange)) {
            logger.log("unsubscribeSparkChart() is called with incomplete data for conid=$conid. tradingExchange=$tradingExchange, secType=$secType")
            throw NullPointerException("tradingExchange must not be null")
        }
        if (SecurityType.isNullOrUnknown(secType)) {
            logger.log("unsubscribeSparkChart() is called with incomplete data for conid=$conid. tradingExchange=$tradingExchange, secType=$secType")
            throw NullPointerException("secType must not be null")
        }
        // Queued on the same single thread as addSubscription, so a subscribe followed by an
        // unsubscribe for the same listener is applied in that order.
        serviceScope.launch(exceptionHandler) {
            removeSubscription(conid, tradingExchange, secType, listener)
        }
    }
}
