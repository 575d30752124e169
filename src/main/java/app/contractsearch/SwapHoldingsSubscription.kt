/*
 * Fetches swap holdings once through Control, keeps only stock-kind contracts as Record objects
 * and passes them to the bound SwapHoldingsActivity. onStart calls loadHoldings, which either
 * sends the request or reuses the cached list. onActivityBind replays a loaded list to a newly
 * bound activity, and onRelogin drops it so the next load asks again. Both response callbacks post
 * their work through BaseTwsPlatform.post before touching records or the activity.
 */
package app.contractsearch

import android.app.Activity
import app.contracts.CallbackAdapter
import app.contracts.ComboContract
import app.contracts.SecurityType
import app.fix.AlertMessage
import atws.activity.selectcontract.SwapHoldingsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import control.Record
import org.json.JSONObject

class SwapHoldingsSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    /**
     * null means nothing has been loaded; a non-null list, even an empty one, is treated as the
     * cached result.
     */
    private var records: ArrayList<Record>? = null
    /**
     * JSON keys for the payload's contracts array and for the fields read from each contract
     * object.
     */
    private val contractsKey = "contracts"
    private val conidExKey = "conidEx"
    private val symbolKey = "symbol"
    private val descriptionKey = "description"
    private val secTypeKey = "secType"

    /**
     * The activity is cast to SwapHoldingsActivity, so binding any other activity type throws
     * ClassCastException.
     */
    override fun onActivityBind(activity: Activity?) = showRecords(activity as SwapHoldingsActivity?)

    override fun onStart() = loadHoldings()

    override fun onRelogin() {
        // Clearing the cache makes the next loadHoldings call issue a fresh request.
        records = null
    }

    fun loadHoldings() {
        if (records == null) {
            Control.getInstance().requestSwapHoldings(object : CallbackAdapter.ResponseCallback {
                override fun onText(text: String?) {
                    // On a text response the error is shown; records is emptied only if it was
                    // already non-null, so a first failed load leaves it null and the next load
                    // retries.
                    BaseTwsPlatform.post {
                        /* display error if exist */
                        (activity as SwapHoldingsActivity?)?.showTopMoversError()
                        records?.clear()
                    }
                }

                override fun onPayload(payload: JSONObject?, msg: AlertMessage?) {
                    BaseTwsPlatform.post {
                        // Each payload replaces the list with a new one, even when it holds no
                        // contracts.
                        records = ArrayList<Record>()
                        val contracts = payload?.optJSONArray(contractsKey)
                        // If the contracts array is missing, the empty list is still delivered to
                        // the activity.
                        contracts?.let {
                            for (i in 0 until it.length()) {
                                val jsonObject = it.optJSONObject(i)

                                jsonObject?.let {json ->
                                    val secType = SecurityType.fromCode(json.optString(secTypeKey))
                                    // Entries whose secType code is not stock-kind are skipped;
                                    // for example, an option entry adds nothing.
                                    if (secType.isStockKind()) {
                                        val combo = ComboContract(json.optString(conidExKey))
                                        // The Record comes from Control for this conidEx, and its
                                        // symbol and description are then overwritten with the
                                        // payload's values.
                                        val record = Control.getInstance().getRecord(combo)
                                        record.setSymbol(json.optString(symbolKey))
                                        record.setDescription(json.optString(descriptionKey))
                                        records!!.add(record)
                                    }
                                }
                            }
                        }

                        (activity as SwapHoldingsActivity?)?.handleTopContracts(records!!)
                    }
                }
            })
        } else {
            (activity as SwapHoldingsActivity?)?.handleTopContracts(records!!)
        }
    }

    fun showRecords(activity: SwapHoldingsActivity?) {
        // The base binding runs first, and the cached list is replayed only if it has already been
        // loaded.
        super.onActivityBind(activity)
        records?.let { _ ->
            activity?.handleTopContracts(records!!)
        }
    }

    override fun getSubscriptionName(): String {
        // Fixed name reported for this subscription.
        return "SwapHoldingsSubscription"
    }
}
