/*
 * Wraps the condition details read from the JSON key "condition_list"; EMPTY holds two false flags
 * and no conditions.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderConditionsMessage(@SerializedName("condition_list") val orderConditions: OrderConditionDetails) {
    companion object {
        val EMPTY: OrderConditionsMessage = OrderConditionsMessage(OrderConditionDetails(false, false, emptyList()))
    }

    override fun toString() =
        "OrderConditionsMessage(orderConditions=$orderConditions)"
}
