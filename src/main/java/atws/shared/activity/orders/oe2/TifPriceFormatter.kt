/*
 * Turns a multiplier into a price string by multiplying it by the fixed base price, so 1.05 ×
 * 100.0 gives 105.0. The result is formatted with the host's price rules, which are passed as null
 * when the host or its orderRules is null.
 */
package atws.shared.activity.orders.oe2

import atws.shared.activity.orders.OrderUtils
import atws.shared.ui.component.FormattedValueSource
import atws.shared.ui.component.PriceIncrementRule

class TifPriceFormatter(incrementRule: PriceIncrementRule, private val price: Double, private val priceSource: Oe2EditorViewPagerController.EditorHost?):
        FormattedValueSource(incrementRule) {
    override fun formatValue(value: Double): String {
        val newPrice = value * price
        return OrderUtils.getPriceString(newPrice, priceSource?.orderRules?.priceRules, true)
    }
}
