/*
 * Turns a JSON reply into a list of InstrumentInfo objects and hands it to a ContractsListener,
 * while errors pass straight through to the same listener.
 */
package atws.impact.search

import app.fix.AlertMessage
import app.callbacks.JsonResponseHandler as TelemetryBase
import org.json.JSONObject

class ContractsJsonHandler(private val processor: ContractsListener) : TelemetryBase() {
    private val key = "contracts"

    override fun onError(message: String?) {
        processor.onError(message)
    }

    /**
     * A null reply or a missing contracts array still calls onContracts, with an empty list. Array
     * entries that are not JSON objects are skipped.
     */
    override fun onResponse(data: JSONObject?, lastMessage: AlertMessage?) {
        val prices = ArrayList<MostActiveOptionsSubscription.InstrumentInfo>()
        val result = data?.optJSONArray(key)
        if (result != null) {
            for (i in 0..< result.length()) {
                val contract = result.optJSONObject(i)
                if (contract != null) {
                    prices.add(MostActiveOptionsSubscription.InstrumentInfo(contract))
                }
            }
        }
        processor.onContracts(prices)
    }

    interface ContractsListener {

        fun onError(message: String?)

        fun onContracts(contracts: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>)
    }
}
