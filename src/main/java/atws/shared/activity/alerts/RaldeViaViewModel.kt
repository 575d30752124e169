/*
 * Tracks the order-rules requests made for an alert's price conditions and keeps them in a
 * SavedStateHandle. The init block restores three things: the conidEx list, the saved results
 * (rebuilding responses from their snapshots) and the request state of each conidEx. saveState
 * writes the same three entries back under the same keys. queueOrderRulesRequests marks price
 * conditions for fetching and then calls requestQueuedRules.
 */
package atws.shared.activity.alerts

import alerts.ConditionType
import androidx.lifecycle.SavedStateHandle
import atws.shared.activity.orders.ConditionsViewModelBase
import orders.OrderKey
import orders.OrderRulesResponse
import utils.RequestState

/**
 * Keeps the order rules requests of alert price conditions in the saved state
 */

class RaldeViaViewModel(private val savedStateHandle: SavedStateHandle) : ConditionsViewModelBase() {

    init {
        savedStateHandle.get<List<String>>(PRICE_CONDITION_CONIDEX_LIST_KEY)?.let { setConIds(it) }
        savedStateHandle.get<Map<String, OrderKey>?>(CONIDEX_TO_ORDER_RULES_RESULT_MAP_KEY)?.let { savedResults ->
            summariesByConId.putAll(savedResults)
            responsesByConId.putAll(savedResults.mapValues { OrderRulesResponse.fromSnapshot(it.value) })
        }
        savedStateHandle.get<Map<String, RequestState?>>(CONIDEX_TO_ORDER_RULES_REQUESTSTATE_MAP_KEY)?.let { requestStates.putAll(it) }
    }

    /**
     * True when no requests are tracked or every state is Finished; any Queued, Ongoing or Failed
     * entry keeps it false.
     */
    val isAllRequestsFinished: Boolean get() = requestStates.isEmpty() || requestStates.none { it.value != RequestState.Finished }

    fun isAnyRequestOngoing() = requestStates.any { it.value == RequestState.Ongoing }

    fun saveState() {
        savedStateHandle[PRICE_CONDITION_CONIDEX_LIST_KEY] = conIds
        // Stores copies of the maps, so changes made later reach the saved state only when
        // saveState runs again.
        savedStateHandle[CONIDEX_TO_ORDER_RULES_RESULT_MAP_KEY] = summariesByConId.toMap()
        savedStateHandle[CONIDEX_TO_ORDER_RULES_REQUESTSTATE_MAP_KEY] = requestStates.toMap()
        super.onCleared()
    }

    fun getConIdExToOrderRulesResultMap() = responsesByConId
    
    fun queueOrderRulesRequests(conditions: List<AlertParcelable>) {
        val priceConIds = conditions.mapNotNull { if (it.alertData.type == ConditionType.CONDITION_PRICE.key()) it.alertData.conidEx else null }
        // Only conidEx values that are new or Failed are set to Queued. Those already Queued,
        // Ongoing or Finished keep their state.
        priceConIds.forEach { id ->
            if (!requestStates.containsKey(id) || requestStates[id] == RequestState.Failed) {
                requestStates[id] = RequestState.Queued
            }
        }
        // Passes the current price conidEx list to setConIds before requestQueuedRules runs.
        setConIds(priceConIds)
        requestQueuedRules()
    }

    companion object {
        private const val PRICE_CONDITION_CONIDEX_LIST_KEY = "priceConditionConIdExList"
        private const val CONIDEX_TO_ORDER_RULES_RESULT_MAP_KEY = "conIdExToOrderRulesResultMap"
        private const val CONIDEX_TO_ORDER_RULES_REQUESTSTATE_MAP_KEY = "conIdExToOrderRulesRequestStateMap"
    }
}
