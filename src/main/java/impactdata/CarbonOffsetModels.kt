package impactdata

import carbon.offsets.CarbonOffsetsService
import org.json.JSONObject
import java.util.Date

/**
 * The carbon offsets data that the receipt screen reads back from the texts the transaction list
 * passes to it: one transaction and the library of the service.
 */
object CarbonOffsetModels {

    /**
     * One offset transaction in full, from its text as the service sent it.
     */
    class TransactionReceiptData(json: String) {
        val category: String?
        val status: String?
        val tons: Double
        val currency: String?
        val date: Date
        val pricePerTon: String?
        val fee: String?
        val totalCost: String?

        init {
            val data = JSONObject(json)
            category = data.optString("type").ifEmpty { null }
            status = data.optString("status").ifEmpty { null }
            tons = data.optDouble("tons", 0.0)
            currency = data.optString("amountWithCurrency").ifEmpty { null }
            date = Date(data.optLong("time"))
            pricePerTon = data.optString("pricePerTon").ifEmpty { null }
            fee = data.optString("fee").ifEmpty { null }
            totalCost = data.optString("totalCost").ifEmpty { null }
        }
    }

    /**
     * The project categories of the library, by type.
     */
    class CarbonLibrary(json: String) {
        val categories: Map<String, Category>

        init {
            val result = HashMap<String, Category>()
            val items = JSONObject(json).optJSONArray("categories")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    result[item.getString("type")] = Category(CarbonOffsetsService.stringRes(item.optString("name")), item.optDouble("tonsPerUnit", 1.0))
                }
            }
            categories = result
        }
    }

    /**
     * A project category: the name of its unit (a string resource) and the tons of CO2 per unit.
     */
    class Category(val labelResId: Int?, val unitSize: Double)
}
