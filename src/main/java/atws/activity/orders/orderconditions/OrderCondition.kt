/*
 * Gson-mapped order condition holding a type code, an optional logical operator and its
 * parameters.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderCondition(
    @SerializedName("c")
    val conditionType: String,
    @SerializedName("logic_op")
    val logicalOperator: String?,
    @SerializedName("param")
    val param: OrderConditionParam,
) {
    companion object
}
