package atws.shared.activity.orders

import androidx.lifecycle.ViewModel
import app.fix.AlertMessage
import atws.shared.app.BaseTwsPlatform
import commands.BaseCommand
import control.ControlFacade
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import orders.OrderKey
import orders.OrderRulesParams
import orders.OrderRulesResponse
import utils.RequestState

/**
 * Base of the view models behind condition screens. It asks for the order rules of the contracts
 * (conidex) that price conditions name, one request per queued contract, and keeps each answer,
 * its snapshot (for a restored screen) and the state of each request.
 */
abstract class ConditionsViewModelBase : ViewModel() {

    protected val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState

    /** The contracts whose rules the current conditions need. */
    var conIds: List<String> = emptyList()
        private set

    val responsesByConId: MutableMap<String, OrderRulesResponse> = mutableMapOf()
    val summariesByConId: MutableMap<String, OrderKey> = mutableMapOf()
    val requestStates: MutableMap<String, RequestState?> = mutableMapOf()

    fun setConIds(ids: List<String>) {
        conIds = ids
    }

    /** The order rules of the contract, null until they arrive. */
    fun getResponse(conIdEx: String): OrderRulesResponse? = responsesByConId[conIdEx]

    /** The screen has handled the latest event. */
    fun clearUpdateEvent() {
        mutableUiState.value = mutableUiState.value.copy(event = null)
    }

    /** Sends the rules request of each contract of conIds that is queued. */
    fun requestQueuedRules() {
        conIds.filter { requestStates[it] == RequestState.Queued }.forEach { conIdEx ->
            requestStates[conIdEx] = RequestState.Ongoing
            ControlFacade.instance().requestOrderRules(OrderRulesParams(conIdEx, 'B'), RulesCommand(conIdEx))
        }
    }

    private inner class RulesCommand(private val conIdEx: String) : BaseCommand() {
        override fun onSuccess(message: AlertMessage) {
            val rules = OrderRulesResponse.fromMessage(message)
            BaseTwsPlatform.runOnUiThread {
                responsesByConId[conIdEx] = rules
                summariesByConId[conIdEx] = OrderKey(message.text, rules.timestamp)
                requestStates[conIdEx] = RequestState.Finished
                mutableUiState.value = mutableUiState.value.withEvent(RefreshEvent())
            }
        }

        override fun onError(error: String?) {
            BaseTwsPlatform.runOnUiThread { requestStates[conIdEx] = RequestState.Failed }
        }
    }

    /** What the screen shows; event is the latest one for it to handle. */
    data class UiState(val event: RefreshEvent? = null) {
        fun withEvent(newEvent: RefreshEvent): UiState = copy(event = newEvent)
    }
}
