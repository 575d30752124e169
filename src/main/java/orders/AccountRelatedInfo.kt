/*
 * Account info read by Gson, where SerializedName maps JSON names such as is_cash_acct and
 * base_settled_cash onto the properties.
 */
package orders

import com.google.gson.annotations.SerializedName

data class AccountRelatedInfo(
    @SerializedName("is_cash_acct")
    val isCashAccount: Boolean?,

    @SerializedName("keys")
    val keys: List<RelatedDataEntry>?,

    @SerializedName("base_currency")
    val baseCurrency: String,

    @SerializedName("base_settled_cash")
    val baseSettledCash: String
) {
    /**
     * The text labels differ from the property names (keys prints as accountRelatedDataKeys,
     * baseCurrency as accountBaseCurrency).
     */
    override fun toString(): String {
        return "AccountRelatedInfo(" +
                "isCashAccount=$isCashAccount, " +
                "accountRelatedDataKeys=$keys, " +
                "accountBaseCurrency=$baseCurrency, " +
                "accountBaseSettledCash=$baseSettledCash" +
                ")"
    }
}
