/*
 * Gson-mapped set of order conditions, with a cancel-order flag and an outside-trading-hours flag
 * alongside the condition list.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderConditionDetails(
    @SerializedName("cancel_order")
    val isCancelOrder: Boolean,
    @SerializedName("allow_orth")
    val allowOutsideTradingHours: Boolean,
    @SerializedName("list")
    val conditionList: List<OrderCondition>
)
