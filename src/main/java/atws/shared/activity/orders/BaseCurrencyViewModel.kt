/*
 * Tracks whether the most recently applied order conditions include a daily PnL condition. While
 * one does, it asks BaseCurrencyProvider for the base currency and pushes a RefreshEvent into the
 * UI state when the answer arrives. Both applyConditions and requestRefresh may move requestState
 * to Queued before calling fetchBaseCurrency, which starts a request only from Queued, so no
 * second request begins while one is Ongoing. Last-price conditions also feed their contract ids
 * into the base class's requestStates map and rule requests. Instances come from the companion
 * helpers and are scoped to the given activity by ViewModelProvider.
 */
package atws.shared.activity.orders

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import atws.activity.orders.orderconditions.OrderConditionType
import atws.activity.orders.orderconditions.OrderConditionsMessage
import atws.shared.util.BaseUIUtil
import currency.BaseCurrencyProvider
import utils.CommonUtils2
import utils.RequestState

abstract class BaseCurrencyViewModel : ConditionsViewModelBase() {

    /**
     * Whether the order conditions contain a Daily PnL condition.
     * Is computed based on the conditions data from the last applied order.
     * Filled on [applyConditions].
     */
    private var dailyPnlActive: Boolean = false

    /**
     * Base-currency request lifecycle: NotQueued until a daily PnL condition appears, then Queued
     * when a fetch is wanted, Ongoing while the provider works, and Finished or Failed afterwards.
     */
    private var requestState: RequestState = RequestState.NotQueued

    // requests the data to be refreshed
    fun requestRefresh() {
        // Ongoing is skipped so a running request is not doubled. Finished and Failed are
        // re-queued here, so a refresh repeats a completed fetch, which applyConditions never
        // does.
        if (dailyPnlActive && requestState != RequestState.Ongoing) {
            requestState = RequestState.Queued
        }
        fetchBaseCurrency()
    }

    fun clearPending() {}

    fun fetchBaseCurrency() {
        // Only a Queued state starts a request. NotQueued, Ongoing, Finished and Failed all return
        // without calling the provider.
        if (requestState != RequestState.Queued) {
            return
        }
        // Setting Ongoing before the call means re-entrant refresh calls see a request in progress
        // and do not queue another one.
        requestState = RequestState.Ongoing
        BaseCurrencyProvider.instance.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<List<*>> {
            override fun onData(result: List<*>) {
                // requestState and mutableUiState are changed only inside runOnUiThread, so both
                // results update them from the UI thread.
                BaseUIUtil.runOnUiThread {
                    requestState = RequestState.Finished
                    // The received list is not stored. Only a RefreshEvent is added to the current
                    // UI state, so observers re-read what they need.
                    mutableUiState.value = mutableUiState.value.withEvent(RefreshEvent())
                }
            }

            override fun onFail(message: String?) {
                BaseUIUtil.runOnUiThread {
                    requestState = RequestState.Failed
                    CommonUtils2.logError("Failed to get base currency.")
                }
            }
        })
    }

    /**
     * Scans every condition once. A daily PnL condition sets the flag, and each last-price
     * condition adds its conidEx to the id list and queues it in requestStates. The base-currency
     * fetch, setConIds and requestQueuedRules then run in that order.
     */
    fun applyConditions(conditions: OrderConditionsMessage) {
        val riskOfLossPriceConIds = mutableListOf<String>()
        var hasDailyPnl = false
        conditions.orderConditions.conditionList.forEach { condition ->
            if (condition.conditionType == OrderConditionType.DAILY_PNL.key()) {
                hasDailyPnl = true
            }
            if (condition.conditionType == OrderConditionType.LAST_PRICE.key()) {
                // The !! throws a NullPointerException when a last-price condition has no conidEx,
                // which stops the whole apply.
                val conId = condition.param.conidEx!!.also {
                    riskOfLossPriceConIds += it
                }
                // An id already in the map keeps its current state, so applying the same
                // conditions twice does not re-queue it.
                if (!requestStates.containsKey(conId)) {
                    requestStates[conId] = RequestState.Queued
                }
            }
        }
        dailyPnlActive = hasDailyPnl

        // Only the first daily PnL sighting queues a fetch. After Finished or Failed, a later
        // apply leaves the state alone, and only requestRefresh restarts it.
        if (dailyPnlActive && requestState == RequestState.NotQueued) {
            requestState = RequestState.Queued
        }

        fetchBaseCurrency()

        setConIds(riskOfLossPriceConIds)
        requestQueuedRules()
    }

    companion object {
        /**
         * One stateless factory is shared by both companion helpers.
         */
        private val factory = ViewModelFactory()

        @JvmStatic
        fun getBaseCurrencyModel(activity: FragmentActivity): BaseCurrencyViewModel =
            factory.forBaseCurrency(activity)

        @JvmStatic
        fun getOrderConditionsModel(activity: FragmentActivity): BaseCurrencyViewModel =
            factory.forOrderConditions(activity)
    }

    private class ViewModelFactory {

        fun forBaseCurrency(activity: FragmentActivity): BaseCurrencyViewModel =
            create(activity, OrderParamItemNone::class.java)

        fun forOrderConditions(activity: FragmentActivity): BaseCurrencyViewModel =
            create(activity, OrderTypeDropDownStub::class.java)

        /**
         * ViewModelProvider(activity).get returns the same instance for a given activity and class
         * until that activity's store is cleared, so repeated calls share state.
         */
        private fun create(
            activity: FragmentActivity,
            c: Class<out BaseCurrencyViewModel>,
        ): BaseCurrencyViewModel =
            ViewModelProvider(activity).get(c)
    }
}
