package dividends

import org.json.JSONObject

/**
 * One adjustment of a contract announced by its issuer, as the server lists them for the
 * dividends screen: a cash dividend, or an adjustment paid in stock, with its dates and amount.
 */
class ContractAdjustment(json: JSONObject) {
    private val type: AdjustmentType = AdjustmentType.fromCode(json.optString("type"))
    private val recordDate: String? = json.optString("recordDate").ifEmpty { null }
    private val declarationDate: String? = json.optString("declarationDate").ifEmpty { null }
    private val paymentDate: String? = json.optString("paymentDate").ifEmpty { null }
    private val amountText: String? = json.optString("amount").ifEmpty { null }

    fun adjustmentType(): AdjustmentType = type

    fun recordDate(): String? = recordDate

    fun declarationDate(): String? = declarationDate

    fun paymentDate(): String? = paymentDate

    fun amountText(): String? = amountText

    enum class AdjustmentType {
        CASH, STOCK;

        companion object {
            /** Anything but a stock adjustment is paid in cash. */
            fun fromCode(code: String?): AdjustmentType =
                if (code.equals(STOCK.name, ignoreCase = true)) STOCK else CASH
        }
    }
}
