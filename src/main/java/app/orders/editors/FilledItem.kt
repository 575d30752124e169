/*
 * Shows the filled amount of a rules-backed order by formatting the order's field value with the
 * host's security type and strategy and the order rules. The field is kept read-only whenever the
 * host is not unlocked.
 */
package app.orders.editors

import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.OrderEditorParams
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderEntryHost
import orders.OrderData
import orders.OrderRulesResponse

class FilledItem(host: OrderEntryHost?, params: OrderEditorParams?) : OrderEntryFieldBinder(host, params) {

    override fun applyOrder(order: OrderData?) {
        // Any other order type, and null, leaves the filled text untouched.
        if (order is OrderData.RulesOrderData) {
            val filledView = this.binding?.container()?.findViewById<TextView>(R.id.order_filled_value)
            val orderHost = oeProvider()
            val rules = orderRules()
            val obj: Any? = order.getFieldValue()
            // A field value that is not a Number becomes null here and is formatted as 0.0 below.
            val filledValue = obj as? Number
            // With no filled view in the container, the values are read but nothing is written.
            if (filledView != null) {
                val valueFormat = rules.valueFormat()
                val security = orderHost.securityType
                val customField = order.customField
                val customOption = order.isInCash()
                filledView.text =
                    OrderRulesResponse.formatWithTemplate(
                        filledValue?.toDouble() ?: 0.0,
                        false,
                        valueFormat,
                        security,
                        customField,
                        customOption,
                        orderHost.strategy,
                        true,
                        rules.priceFormatter,
                        rules.hasMultiple()
                    )
            }
        }
    }

    override fun onUpdate() {
        // This is recomputed on each update, so the field follows the host's current lock state.
        this.isReadOnly = !oeProvider().isUnlocked
    }
}
