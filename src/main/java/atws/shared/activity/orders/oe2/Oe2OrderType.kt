/*
 * Defines the three order types the editor offers, each a DescribedItem whose title is looked up
 * once, when the enum is first loaded. The companion converts to and from OrderTypeSpec through
 * OrderTypeToken and derives the offered types from the enabled editors. Any token other than
 * market, limit or stop makes the reverse conversions throw.
 */
package atws.shared.activity.orders.oe2

import localization.LocalizedStrings
import app.orders.ui.DescribedItem
import orders.OrderTypeSpec
import orders.OrderTypeToken
import app.resources.ResourceIds
import app.resources.StringIds

enum class Oe2OrderType(
        override val title: String,
        override val descriptionResource: Int,
        override val iconResource: Int
) : DescribedItem {

    MARKET(
            LocalizedStrings.getString(StringIds.marketOrderTitle),
            StringIds.marketOrderDescription,
            ResourceIds.marketOrderIcon
    ),
    LIMIT(
            LocalizedStrings.getString(StringIds.limitOrderTitle),
            StringIds.limitOrderDescription,
            ResourceIds.limitOrderIcon
    ),
    STOP(
            LocalizedStrings.getString(StringIds.stopOrderTitle),
            StringIds.stopOrderDescription,
            ResourceIds.stopOrderIcon
    );

    companion object {
        /**
         * Each call builds a new spec from the token's code.
         */
        fun toOrderTypeToken(orderType: Oe2OrderType): OrderTypeSpec {
            return when (orderType) {
                MARKET -> OrderTypeSpec(OrderTypeToken.MARKET.code)
                LIMIT -> OrderTypeSpec(OrderTypeToken.LIMIT.code)
                STOP -> OrderTypeSpec(OrderTypeToken.STOP.code)
            }
        }

        fun fromOrderTypeToken(spec: OrderTypeSpec?): Oe2OrderType? {
            if (spec == null)
                return null

            return when (spec.orderType) {
                OrderTypeToken.MARKET -> MARKET
                OrderTypeToken.LIMIT -> LIMIT
                OrderTypeToken.STOP -> STOP
                else -> throw IllegalArgumentException("${spec.orderType} is not supported.")
            }
        }

        /**
         * Market orders are always offered; limit and stop orders when their price editor is
         * enabled.
         */
        fun typesFor(editors: List<Oe2EditorType>): List<Oe2OrderType> = buildList {
            // For editors [STOP_PRICE] the result is [MARKET, STOP]; the order is always MARKET,
            // LIMIT, STOP.
            add(MARKET)
            if (editors.contains(Oe2EditorType.LIMIT_PRICE)) add(LIMIT)
            if (editors.contains(Oe2EditorType.STOP_PRICE)) add(STOP)
        }

        /**
         * Null or empty input gives an empty list. One unsupported spec makes the whole call
         * throw, and the assertion never fires since a non-null spec never maps to null.
         */
        fun fromOrderTypeTokens(orderTypes: List<OrderTypeSpec>?): List<Oe2OrderType> {
            if (orderTypes.isNullOrEmpty())
                return emptyList()
            return orderTypes.map { fromOrderTypeToken(it)!! }
        }
    }
}
