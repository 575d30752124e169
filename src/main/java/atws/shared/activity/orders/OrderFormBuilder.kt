package atws.shared.activity.orders

import app.marker.EventContractMultiExchangeParams
import control.Record
import orders.OrderTypeToken

/**
 * Fluent builder: each setter stores its value and returns this builder, so calls can be chained.
 * A field that is never set stays null.
 */
class OrderFormBuilder(
    val orderSubscription: OrderSubscription,
    val myInterface: OrderEntryCallbacks2,
    val provider: OrderActivityCallbacks,
) {

    var sourceRecord: Record? = null
    var targetRecord: Record? = null
    var side: Char? = null
    var enabled: Boolean? = null
    var editable: Boolean? = null
    var text: String? = null
    var orderType: OrderTypeToken? = null
    var limitValue: Double? = null
    var tooltipText: String? = null
    var required: Boolean? = null
    var responseHandler: OrderValueKey? = null
    var logger: EventContractMultiExchangeParams? = null

    fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }

    fun setEditable(editable: Boolean) = apply { this.editable = editable }

    fun setText(text: String?) = apply { this.text = text }

    fun setLogger(logger: EventContractMultiExchangeParams?) = apply { this.logger = logger }

    fun setLimitValue(limitValue: Double?) = apply { this.limitValue = limitValue }

    fun setOrderType(orderType: OrderTypeToken?) = apply { this.orderType = orderType }

    fun setRequired(required: Boolean) = apply { this.required = required }

    fun setTooltipText(tooltipText: String?) = apply { this.tooltipText = tooltipText }

    fun setResponseHandler(responseHandler: OrderValueKey?) = apply { this.responseHandler = responseHandler }

    /**
     * The record and side setters take non-null values. The other setters accept null, which
     * clears an earlier value.
     */
    fun setSourceRecord(v: Record) = apply { sourceRecord = v }

    fun setSide(c: Char) = apply { side = c }

    fun setTargetRecord(v: Record) = apply { targetRecord = v }
}
