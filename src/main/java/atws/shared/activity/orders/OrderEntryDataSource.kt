/*
 * Gives order-entry helpers one view of an order form's data and views, and is used by
 * LimitPriceOrderEntry to feed OrderPriceLabels. The only implementation, created by create,
 * forwards each call to either the OrderEntryView or the BaseOrderEntryDataHolder and holds no
 * state of its own. Results therefore always reflect the provider's current values at call time.
 */
package atws.shared.activity.orders

import android.view.View
import android.view.ViewGroup
import control.Record
import orders.OrderTypeSpec
import orders.PositionDataHolder

interface OrderEntryDataSource {

    /**
     * Turns a price string into a number through the data holder's parseNumber.
     */
    fun getPrice(price: String?): Double

    /**
     * Forwards to the provider's getOrderRules.
     */
    fun getOrderConditions(): PositionDataHolder?

    fun getLastPrice(): Double?

    fun getRecord7(): Record

    /** The record of the order entry (see getRecord7). */
    fun getRecord(): Record = getRecord7()

    /**
     * The provider's action code for the order.
     */
    fun getSide(): Char

    /**
     * The implementation narrows this to ViewGroup, which Kotlin allows for an overriding val.
     */
    val container: View

    /**
     * The caller chooses T, and the lookup itself does not check it.
     */
    fun <T : View> findViewById(id: Int): T?

    fun getRules(): OrderTypeSpec

    /**
     * Backed by the provider's isPreviewing.
     */
    fun isReady(): Boolean

    /**
     * Forwards to the provider's resolveRecord, unlike getRecord7, which returns getRecord.
     */
    fun getResolvedRecord(): Record

    companion object {

        /**
         * Each call wraps the given provider and holder in a new adapter.
         */
        fun create(provider: OrderEntryView, dataHolder: BaseOrderEntryDataHolder): OrderEntryDataSource =
            ProviderOrderEntryDataSource(provider, dataHolder)

        private class ProviderOrderEntryDataSource(
            private val provider: OrderEntryView,
            private val dataHolder: BaseOrderEntryDataHolder
        ) : OrderEntryDataSource {

            override fun getPrice(price: String?): Double {
                return dataHolder.parseNumber(price)
            }

            override fun getOrderConditions(): PositionDataHolder? {
                return provider.getOrderRules()
            }

            override fun getLastPrice(): Double? {
                // Returns the data holder's stop price.
                return dataHolder.getStopPrice()
            }

            override fun getRecord7(): Record {
                return provider.getRecord()
            }

            override fun getSide(): Char {
                return provider.getActionCode()
            }

            override val container: ViewGroup
                get() = provider.getContainerView()

            // Because of erasure, a view of the wrong type is not caught here and fails only where
            // the caller uses it as T.
            @Suppress("UNCHECKED_CAST")
            override fun <T : View> findViewById(id: Int): T? {
                return provider.findViewById(id) as T?
            }

            override fun getRules(): OrderTypeSpec {
                return provider.getOrderType()
            }

            override fun isReady(): Boolean {
                return provider.isPreviewing()
            }

            override fun getResolvedRecord(): Record {
                return provider.resolveRecord()
            }
        }
    }
}
