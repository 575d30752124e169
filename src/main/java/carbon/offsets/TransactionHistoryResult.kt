package carbon.offsets

import org.json.JSONObject

/**
 * The answer of the carbon offsets service to a transaction history request: the transactions,
 * or an error code and message.
 */
class TransactionHistoryResult(json: String) {
    val code: String?
    val message: String?
    val transactions: List<CarbonOffsetsService.Transaction>

    init {
        val data = JSONObject(json)
        code = data.optString("code").ifEmpty { null }
        message = data.optString("message").ifEmpty { null }
        val list = ArrayList<CarbonOffsetsService.Transaction>()
        val items = data.optJSONArray("transactions")
        if (items != null) {
            for (i in 0 until items.length()) {
                list.add(CarbonOffsetsService.Transaction(items.getJSONObject(i)))
            }
        }
        transactions = list
    }
}
