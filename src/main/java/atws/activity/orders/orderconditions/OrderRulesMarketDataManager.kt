/*
 * Fetches order rules per condition contract key (conditionCondIdEx) and writes the result into
 * the market data of each condition cell that uses that key. Cells are registered through
 * onConditionRemoved into conditionCellRefsByKey; the first cell for a key triggers one request,
 * and later cells reuse the cached result in requestResults or wait on the request already marked
 * in requestedKeys. Responses and errors are handled on the UI thread, where the result is cached,
 * copied into the registered cells and reported to OrderRulesListener. onCancelCondition
 * re-requests keys whose result is missing or failed, and onConditionChanged drops cells and, once
 * a key has none left, its cached state.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import control.ControlFacade
import orders.OrderRulesCallback
import orders.OrderRulesParams
import orders.OrderRulesResponse
import utils.PrefixedLogger
import utils.addToSet
import utils.removeSetIf

class OrderRulesMarketDataManager(
    private val listener: OrderRulesListener,
) : OrderConditionsListener {

    /**
     * Registered cell refs per key; a key present here is what keeps its cached result and request
     * flag alive.
     */
    private val conditionCellRefsByKey: MutableMap<String, MutableSet<ConditionItemRef>> = LinkedHashMap()
    private val requestResults: MutableMap<String, ConditionPriceRuleResult> = LinkedHashMap()
    private val logger = PrefixedLogger("OrderRulesMarketDataManager")
    /**
     * Set to true once a request for the key has been sent, so a second cell with the same key
     * does not send another.
     */
    private val requestedKeys = mutableMapOf<String, Boolean>()

    override fun onConditionChanged(item: ConditionCellItem) {
        item.uiOrderConditionParam?.conditionCondIdEx?.let { key ->
            conditionCellRefsByKey.removeSetIf(key) { it.isSameCellItem(item) }

            // Only when no cells remain under the key are its result and flag cleared, so a later
            // registration sends a fresh request.
            if (conditionCellRefsByKey.containsKey(key).not()) {
                requestResults.remove(key)
                requestedKeys.remove(key)
            }
        }
    }

    override fun onAddCondition() {
        // Do nothing
    }

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        (conditionCellRef.value as? ConditionCellItem)?.let { cellItem ->
            cellItem.uiOrderConditionParam?.conditionCondIdEx?.let { conIdEx ->
                conditionCellRefsByKey.addToSet(conIdEx, conditionCellRef)

                // A cached result, failed or not, is copied into the new cell straight away and no
                // request is sent.
                if (requestResults[conIdEx].let { it != null }) {
                    conditionCellRef.value = (conditionCellRef.value as ConditionCellItem).copy(
                        marketDataParam = cellItem.marketDataParam
                            .copy(conditionPriceRuleResult = requestResults[conIdEx])
                    )
                    listener.onConditionCellRefUpdated(conditionCellRef)
                    return
                }

                if (requestedKeys[conIdEx] == true) {
                    return
                }
                requestedKeys[conIdEx] = true

                val orderRuleParams = OrderRulesParams(conIdEx, 'B')

                ControlFacade.instance().requestOrderRules(
                    orderRuleParams,
                    createRequestCallback(conIdEx, setOf(conditionCellRef))
                )
            }
        }
    }

    override fun onCancelCondition() {
        requestedKeys.forEach {
            if (it.value) {
                // Example: a key that was requested but has no reply yet, or has an isFailed
                // result, is requested again, this time for all cells registered under it rather
                // than only the first one.
                if (requestResults[it.key] == null || requestResults[it.key]?.isFailed == true) {
                    conditionCellRefsByKey[it.key]?.let { cellRefs ->
                        val orderRuleParams = OrderRulesParams(it.key, 'B')
                        ControlFacade.instance().requestOrderRules(orderRuleParams, createRequestCallback(it.key, cellRefs))
                    }
                }
            }
        }
    }

    private fun createRequestCallback(conIdEx: String, conditionCellRefs: Set<ConditionItemRef>): OrderRulesCallback {
        return OrderRulesCallback(object : orders.OrderRulesListener {
            override fun onRules(response: OrderRulesResponse) {
                BaseTwsPlatform.runOnUiThread { applyRules(conIdEx, response, conditionCellRefs) }
            }

            override fun onError(error: String?) {
                logger.err("Failed to get OrderRules for conidEx: $conIdEx, error: $error")
                BaseTwsPlatform.runOnUiThread {
                // A failed result with no response is cached so that onCancelCondition can retry
                // the key and later cells get the failed state without a new request.
                val conditionPriceRuleResult = ConditionPriceRuleResult(conIdEx, null, true)
                requestResults[conIdEx] = conditionPriceRuleResult

                conditionCellRefsByKey[conIdEx]?.forEach { conditionCellRef ->
                    conditionCellRef.value =
                        (conditionCellRef.value as ConditionCellItem).copy(
                            marketDataParam = (conditionCellRef.value as ConditionCellItem)
                                .marketDataParam
                                .copy(conditionPriceRuleResult = conditionPriceRuleResult)
                        )
                }

                conditionCellRefs.forEach { ref ->
                    listener.onConditionCellRefUpdated(ref)
                }
                }
            }
        })
    }

    private fun applyRules(conIdEx: String, response: OrderRulesResponse, conditionCellRefs: Set<ConditionItemRef>) {
        val conditionPriceRuleResult = ConditionPriceRuleResult(conIdEx, response, false)
        requestResults[conIdEx] = conditionPriceRuleResult

        conditionCellRefsByKey[conIdEx]?.forEach { conditionCellRef ->
            conditionCellRef.value =
                (conditionCellRef.value as ConditionCellItem).copy(
                    marketDataParam = (conditionCellRef.value as ConditionCellItem)
                        .marketDataParam
                        .copy(conditionPriceRuleResult = conditionPriceRuleResult)
                 )

            conditionCellRefs.forEach { ref ->
                listener.onConditionCellRefUpdated(ref)
            }
        }
    }

    private fun ConditionItemRef.isSameCellItem(cellItem: ConditionCellItem): Boolean {
        return value.id == cellItem.id
    }

    /**
     * Equality and hash use only conIdEx, so a failed and a successful result for the same key
     * compare equal.
     */
    data class ConditionPriceRuleResult(
        val conIdEx: String,
        val orderRulesResponse: OrderRulesResponse?,
        val isFailed: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ConditionPriceRuleResult

            return conIdEx == other.conIdEx
        }

        override fun hashCode(): Int {
            return conIdEx.hashCode()
        }
    }

    /**
     * Told when a cell ref's value now carries a rule result.
     */
    interface OrderRulesListener {
        fun onConditionCellRefUpdated(conditionCellRef: ConditionItemRef)
    }
}
