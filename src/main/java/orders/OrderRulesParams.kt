/*
 * Carries the inputs for an order-rules lookup: contract id, side, and optional preset, flags,
 * close-position choice, order, swap and event-contract details.
 */
package orders

import app.marker.EventContractMultiExchangeParams
import app.impact.icons.FlagSet
import org.json.JSONObject

data class OrderRulesParams(
    val conIdEx : String,
    val side: Char,
    val preset: JSONObject?,
    val flagsHolder: FlagSet?,
    val closePosition: Boolean?,
    val orderId: Long?,
    val orderType: String?,
    val swapConIdEx: String? = null,
    val eventContractMultiExchangeParams: EventContractMultiExchangeParams? = null
) {

    /**
     * Short form for callers that know only the contract, the side, and perhaps a preset or swap
     * contract. Every order-specific field is set to null.
     */
    constructor(conIdEx: String, side: Char, preset: JSONObject? = null, swapConIdEx: String? = null) : this(
        conIdEx = conIdEx,
        side = side,
        preset = preset,
        swapConIdEx = swapConIdEx,
        flagsHolder = null,
        orderId = null,
        orderType = null,
        closePosition = null,
        eventContractMultiExchangeParams = null
    )
}
