/*
 * Keeps the quantity and amount fields of a crypto order consistent by recomputing whichever field
 * is not driving the order from the driving one, using the order price and rules. For any other
 * security type, both public methods do nothing. The driver comes from the host's control model
 * once it has been modified, and otherwise from the host's amount mode. A user edit to either
 * field records that field's control type before the recompute, and the host refreshes the order
 * after it.
 */
package app.orders.editors

import app.contracts.SecurityType
import atws.shared.activity.orders.BaseOrderEntryDataHolder
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderPriceCalculator
import atws.shared.activity.orders.OrderUtils
import app.orders.ui.OrderEntryHost
import utils.CommonUtils2

class OrderValueSync(
    private val quantity: ImpactOrderParamQty,
    private val amount: AmountOrderParam,
    private val orderType: ImpactOrderType,
    private val orderProvider: OrderEntryHost,
) {

    /**
     * Picks the source field. Passing readOnly true forces the derived field to be rewritten even
     * if it has focus.
     */
    fun recalculateFromControl(readOnly: Boolean) {
        if (SecurityType.isCrypto(orderProvider.securityType)) {
            val controlType = orderProvider.controlModel().controlType
            // A null or NOT_MODIFIED control type falls back to the amount-mode flag. Any control
            // type other than AMOUNT and QUANTITY does nothing, not even a refresh.
            if (controlType != null && controlType != BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                when (controlType) {
                    BaseOrderEntryDataHolder.ControlType.AMOUNT -> recalculateOther(amount, quantity, true, readOnly)
                    BaseOrderEntryDataHolder.ControlType.QUANTITY -> recalculateOther(quantity, amount, false, readOnly)
                    else -> {}
                }
            } else if (orderProvider.isAmountMode) {
                recalculateOther(amount, quantity, true, readOnly)
            } else {
                recalculateOther(quantity, amount, false, readOnly)
            }
        }
    }

    /**
     * Identity checks decide which field changed. Any other item refreshes the host's controls,
     * and an order type change also reactivates both fields without recomputing.
     */
    fun onItemChanged(changedItem: Any) {
        if (SecurityType.isCrypto(orderProvider.securityType)) {
            if (changedItem === quantity) {
                val quantityParam = changedItem
                orderProvider.controlModel().setControlType(quantityParam.controlType)
                recalculateOther(quantity, amount, false, false)
            } else if (changedItem === amount) {
                val amountParam = changedItem as ImpactOrderParamQty
                orderProvider.controlModel().setControlType(amountParam.controlType)
                recalculateOther(amount, quantity, true, false)
            } else {
                orderProvider.refreshControls()
                if (changedItem === orderType) {
                    quantity.setActive(true)
                    amount.setActive(true)
                }
            }
        }
    }

    // Derives the other field from the source value unless the user is typing in it
    private fun recalculateOther(
        source: ImpactOrderParamQty,
        derived: ImpactOrderParamQty,
        amousnt: Boolean,
        readOnly: Boolean
    ) {
        // A derived field that is not read-only is never rewritten. Otherwise it is rewritten when
        // readOnly is forced or when its value view lacks focus, and a missing binding or view
        // counts as unfocused.
        if (derived.isReadOnly && (readOnly || derived.binding?.valueView()?.hasFocus() != true)) {
            // A null source value skips the recompute, but the order is still refreshed below.
            val holder = source.rawValue as OrderParamValueHolder?
            if (holder != null) {
                // The boolean tells the rounding whether the source is an amount. The price comes
                // from the host's record and the price type of its order context, and a null
                // source number counts as 0.0.
                val recalculated = OrderUtils.getRoundedQuantity(
                    orderProvider.rules,
                    OrderPriceCalculator.getPriceForOrder(
                        orderProvider.record,
                        orderProvider.getPriceType(orderProvider.orderContext.code),
                        orderProvider.rules
                    ),
                    amousnt,
                    CommonUtils2.valueOrDefaultDouble(holder.value as Double?, 0.0)
                )
                derived.updateFromEditor(OrderParamValueHolder(recalculated))
            }
        }
        // This runs on every call, whether or not the derived field changed.
        orderProvider.refreshOrder()
    }


}
