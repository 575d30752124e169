package carbon.offsets

import android.content.Context
import atws.app.TwsApp
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinksRequestMessage
import linkservice.LinksLoader
import org.json.JSONObject
import utils.StringCallback
import java.util.Date

/**
 * The donation side of the carbon offsets service: an account's offset transactions and the
 * library of projects they went to.
 */
object CarbonOffsetsService {

    /**
     * The transactions of the account; the callback gets a TransactionHistory.
     */
    @JvmStatic
    fun fetchTransactionHistory(context: Context, accountId: String, callback: StringCallback) {
        val toHistory = object : StringCallback {
            override fun onResult(o: Any?) {
                callback.onResult(TransactionHistory((o as TransactionHistoryResult).transactions))
            }

            override fun onError2(errorCode: String?) {
                callback.onError2(errorCode)
            }
        }
        LinksLoader.requestLinks(LinksRequestMessage.REST_API.linkType(), TransactionHistoryLinksCallback(context, accountId, toHistory))
    }

    /**
     * The library of the service; the callback gets a CarbonLibrary.
     */
    @JvmStatic
    fun fetchCarbonLibrary(context: Context, accountId: String, callback: StringCallback) {
        LinksLoader.requestLinks(LinksRequestMessage.REST_API.linkType(), object : LinkAvailabilityListener {
            override fun onError(linkError: String?) {
                callback.onError2(linkError)
            }

            override fun onLinksReceived(links: MutableMap<String, MutableList<LinkInfo>>) {
                val restApiUrl = links[LinksRequestMessage.REST_API.linkType().key()]?.firstOrNull()?.url()
                if (restApiUrl.isNullOrEmpty()) {
                    callback.onError2("CarbonOffsetsService: no REST API link for the carbon library request of $accountId")
                } else {
                    CarbonOffsetsDataManager.requestCarbonLibrary(restApiUrl, context, callback)
                }
            }
        })
    }

    class TransactionHistory(val transactions: List<Transaction>)

    /**
     * One offset transaction. id is the transaction as the service sent it, which the receipt
     * screen reads back in full.
     */
    class Transaction(data: JSONObject) {
        val id: String = data.toString()
        val type: String? = data.optString("type").ifEmpty { null }
        val amount: Double = data.optDouble("tons", 0.0)
        val amountWithCurrency: String? = data.optString("amountWithCurrency").ifEmpty { null }
        val status: String? = data.optString("status").ifEmpty { null }
        val date: Date = Date(data.optLong("time"))
    }

    /**
     * The projects that offsets can go to, by type. name is the library as the service sent it,
     * which the receipt screen reads back in full.
     */
    class CarbonLibrary(json: String) {
        val name: String = json
        val impactFactors: Map<String, ImpactFactor>

        init {
            val factors = HashMap<String, ImpactFactor>()
            val items = JSONObject(json).optJSONArray("categories")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    factors[item.getString("type")] = ImpactFactor(stringRes(item.optString("name")), item.optDouble("tonsPerUnit", 1.0))
                }
            }
            impactFactors = factors
        }
    }

    /**
     * A kind of project: the name of its unit (a string resource) and the tons of CO2 per unit.
     */
    class ImpactFactor(val nameResId: Int?, val tonsPerUnit: Double)

    /**
     * The string resource of the given name, null when the app has none.
     */
    @JvmStatic
    fun stringRes(name: String?): Int? {
        if (name.isNullOrEmpty()) return null
        val app = TwsApp.getInstance()
        val id = app.resources.getIdentifier(name, "string", app.packageName)
        return if (id != 0) id else null
    }
}
