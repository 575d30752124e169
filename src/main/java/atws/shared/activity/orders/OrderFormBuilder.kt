/*
 * Collects the settings for an order form through chained setters, each of which returns this
 * builder via apply. The three constructor values are fixed. Every other property starts as null
 * and can be read from outside but changed only through its setter, so null means the value was
 * never set. No setter checks its argument or any combination of values.
 */
package atws.shared.activity.orders

import app.marker.EventContractMultiExchangeParams
import control.Record
import orders.OrderTypeToken

class OrderFormBuilder(
    val orderSubscription: OrderSubscription,
    val myInterface: OrderEntryCallbacks2,
    val provider: OrderActivityCallbacks,
) {

    var sourceRecord: Record? = null
        private set
    var targetRecord: Record? = null
        private set
    var side: Char? = null
        private set
    /**
     * Boolean? tells apart a value never set (null) and an explicit false. The same holds for
     * editable and required.
     */
    var enabled: Boolean? = null
        private set
    var editable: Boolean? = null
        private set
    var text: String? = null
        private set
    var orderType: OrderTypeToken? = null
        private set
    var limitValue: Double? = null
        private set
    var tooltipText: String? = null
        private set
    var required: Boolean? = null
        private set
    var responseHandler: OrderValueKey? = null
        private set
    var logger: EventContractMultiExchangeParams? = null
        private set

    /**
     * Setters return the same builder, so calls can be chained in any order, and a later call to
     * the same setter overwrites the earlier one.
     */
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
     * Only a non-null record is accepted here and in setTargetRecord, so once set, neither can be
     * reset to null through the builder.
     */
    fun setSourceRecord(v: Record) = apply { sourceRecord = v }

    /**
     * Stores the order side as a single character.
     */
    fun setSide(c: Char) = apply { side = c }

    fun setTargetRecord(v: Record) = apply { targetRecord = v }
}
