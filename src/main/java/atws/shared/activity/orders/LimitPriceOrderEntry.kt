/*
 * A limit-price field built on AlgoPriceField with an OrderPriceLabels helper. The helper reads
 * the field's raw value and validation through priceCallback and its order data through an
 * OrderEntryDataSource. The helper adds a range check to validation, supplies the hint text and
 * the limit bounds, and is refreshed after each value set, update, cleared selection or edit-mode
 * change.
 */
package atws.shared.activity.orders

import control.FractionalPrice
import control.Record
import orders.OrderRulesResponse

class LimitPriceOrderEntry(
    provider: OrderEntryView,
    callback: OrderParamItem.OrderParamListener,
    dataHolder: OrderEntryDataHolder,
) : AlgoPriceField(provider, callback, dataHolder) {

    /**
     * Lets the labels reuse this field's full validation and current raw value without holding the
     * field itself.
     */
    private val priceCallback: OrderPriceLabels.PriceLimitValidator = object : OrderPriceLabels.PriceLimitValidator {
        override fun isValid(value: Double?): Boolean {
            return isValidValue(value)
        }

        override fun getValue(): Double? {
            return getRawValue()
        }
    }

    private val priceLabels: OrderPriceLabels = OrderPriceLabels(
        priceCallback,
        OrderEntryDataSource.create(provider, dataHolder),
    )

    /**
     * A value must pass both the labels' range check and the base class check. Either one failing
     * rejects it.
     */
    override fun isValidValue(d: Double?): Boolean =
        priceLabels.isWithinRange(d) && super.isValidValue(d)

    override fun getLowerLimit(): FractionalPrice? =
        priceRules?.toPriceOrNull(priceLabels.priceRange?.maxPrice)

    override fun getUpperLimit(): FractionalPrice? =
        priceRules?.toPriceOrNull(priceLabels.priceRange?.minPrice)

    /**
     * When rangeMessage returns null for the current value, the base class hint is shown instead.
     */
    override fun getHintText(): String =
        priceLabels.rangeMessage(getRawValue()) ?: super.getHintText()

    override fun getRecord(): Record = getOrderEntry().resolveRecord()

    override fun onSelectionCleared() {
        priceLabels.refreshLabels()
    }

    override fun onAfterUpdate(z: Boolean) {
        super.onAfterUpdate(z)
        priceLabels.refreshLabels()
    }

    fun setPriceAndRefresh(d: Double?) {
        // Calling super.setValue stores the value without going back through the setValue override
        // below, which would loop.
        super.setValue(d)
        priceLabels.refreshLabels()
    }

    /**
     * The cast throws ClassCastException for any non-null value that is not a Double.
     */
    override fun isValidValue(value: Any?): Boolean =
        isValidValue(value as Double?)

    override fun setOrderRules(orderRules: OrderRulesResponse) {
        super.setOrderRules(orderRules)
        priceLabels.setOrderRules(orderRules)
    }

    override fun setEditMode(bidAsk: Boolean) {
        super.setEditMode(bidAsk)
        priceLabels.toggleHintVisibility(bidAsk)
    }

    /**
     * Every value set through the generic setter also refreshes the price labels.
     */
    override fun setValue(value: Any?) =
        setPriceAndRefresh(value as Double?)
}
