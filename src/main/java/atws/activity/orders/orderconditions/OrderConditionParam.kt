/*
 * Holds the parameters of one order condition as an immutable value. Gson maps each field to and
 * from the snake_case JSON key in its annotation. Every field is nullable and defaults to null, so
 * any key missing from the JSON stays null.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * The JSON key pnl maps to dailyPnl and datetime maps to utcEpochMillis, so renaming a property
 * must keep its SerializedName value to stay compatible with the JSON.
 */
data class OrderConditionParam(
        @SerializedName("conid_ex") val conidEx: String? = null,
        @SerializedName("value_op") val valueOp: String? = null,
        @SerializedName("price") val price: Double? = null,
        @SerializedName("trigger_method") val triggerMethod: String? = null,
        @SerializedName("change_pct") val changePct: Double? = null,
        @SerializedName("volume") val volume: Int? = null,
        @SerializedName("short_shares") val shortShares: Int? = null,
        @SerializedName("fee_rate_pct") val feeRatePct: Double? = null,
        @SerializedName("pnl") val dailyPnl: Int? = null,
        @SerializedName("margin_cushion_pct") val marginCushionPct: Int? = null,
        @SerializedName("datetime") val utcEpochMillis: Long? = null,
        @SerializedName("trade_symbol") val tradeSymbol: String? = null,
        @SerializedName("trade_exchange") val tradeExchange: String? = null,
        @SerializedName("trade_sectype") val tradeSecType: String? = null
) {

    /**
     * Lists all fourteen properties in constructor order. A property added to the constructor must
     * also be added here, or it is left out of the string.
     */
    override fun toString(): String {
        return "OrderConditionParam(conidEx=$conidEx, valueOp=$valueOp, price=$price, triggerMethod=$triggerMethod, changePct=$changePct, " +
                "volume=$volume, shortShares=$shortShares, feeRatePct=$feeRatePct, dailyPnl=$dailyPnl, marginCushionPct=$marginCushionPct, " +
                "utcEpochMillis=$utcEpochMillis, tradeSymbol=$tradeSymbol, tradeExchange=$tradeExchange, tradeSecType=$tradeSecType)"
    }

    /**
     * The companion object is empty, but it gives a target for extension functions declared on
     * OrderConditionParam.Companion.
     */
    companion object
}
