/*
 * Limit-price order parameter whose value is also checked against a price range kept by an
 * OrderFieldsBinder. The binder is built with a PriceValueListener that reads the current price
 * back from this parameter and validates candidate prices through isValidPrice. Every value,
 * price-holder, validity or order-rules change is passed on to the binder so its range labels and
 * hint stay current, and the labels are hidden when price editing ends.
 */
package app.orders.editors

import app.orders.ui.OrderEntryHost
import app.orders.ui.OrderFieldsBinder
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderEntryDataSource
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderPriceLabels
import control.FractionalPrice
import orders.OrderRulesResponse

open class OrderValueParam(oeProvider: OrderEntryHost, params: OrderEditorParams, orderContext: OrderEntryDataSource) : LimitPriceOrderParam(oeProvider, params) {
    val priceListener = PriceValueListener()
    val paramController = OrderFieldsBinder(priceListener, orderContext)

    /**
     * Shows the binder's range message for the current price, falling back to the base label when
     * that message is null.
     */
    override fun getLabelText(): String = (rawValue as OrderParamValueHolder?)?.let { (it.value as FractionalPrice?)?.value }
        .let { paramController.rangeMessage(it) ?: super.getLabelText() }

    override fun isValidValue(value: Any?): Boolean = isValidPrice(value as OrderParamValueHolder?)

    /**
     * A price must pass both the binder's range check and the base checks; a null holder sends a
     * null price to the range check.
     */
    override fun isValidPrice(holder: OrderParamValueHolder?): Boolean =
        ((holder?.value as FractionalPrice?)?.value.let { paramController.isWithinRange(it) } && super.isValidPrice(holder))

    /**
     * Bounds come from the binder's range, converted through the order's price rules, and are null
     * when either is missing.
     */
    override fun getUpperBound(): Double? =
        getOrderRules().priceRules.toPriceOrNull(paramController.priceRange?.maxPrice)?.value

    override fun getLowerBound(): Double? =
        getOrderRules().priceRules.toPriceOrNull(paramController.priceRange?.minPrice)?.value

    override fun setPriceHolder(holder: OrderParamValueHolder?) {
        super.setPriceHolder(holder)
        paramController.refreshLabels()
    }

    override fun setOrderRules(response: OrderRulesResponse?) {
        super.setOrderRules(response)
        paramController.setOrderRules(response)
    }

    override fun onPriceStart() = paramController.refreshLabels()

    override fun onPriceUpdate() = paramController.refreshLabels()

    override fun onPriceEnd() = paramController.hideLabels()

    override fun setValue(value: Any?) = setValueHolder(value as OrderParamValueHolder?)

    fun setValueHolder(holder: OrderParamValueHolder?) {
        super.setValue(holder)
        paramController.refreshLabels()
    }

    override fun applyValue(value: Any?) = setPriceHolder(value as OrderParamValueHolder?)

    override fun applyValidity(valid: Boolean) {
        super.applyValidity(valid)
        paramController.updateHint(valid)
    }

    inner class PriceValueListener : OrderPriceLabels.PriceLimitValidator {
        /**
         * A null candidate is validated as Double.MAX_VALUE.
         */
        override fun isValid(d: Double?) =
            isValidPrice(OrderParamValueHolder(orderRules.priceRules.toPrice(d ?: Double.MAX_VALUE)))

        override fun getValue(): Double? = (rawValue as OrderParamValueHolder?)?.let { (it.value as FractionalPrice?)?.value }
    }
}
