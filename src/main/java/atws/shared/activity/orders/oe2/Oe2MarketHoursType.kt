/*
 * Wraps the three MarketHours values as DescribedItem rows with a fixed index and icon, and
 * converts between the two. The class defines no equals, so lookups such as the adapter's indexOf
 * compare by reference. That works because fromMarketHours always hands back the same shared
 * instances.
 */
package atws.shared.activity.orders.oe2

import app.orders.ui.DescribedItem
import app.resources.ResourceIds

class Oe2MarketHoursType(
        val marketHoursId: String,
        val index: Int,
        override val title: String,
        override val descriptionResource: Int,
        override val iconResource: Int
) : DescribedItem {

    companion object {
        val REGULAR = Oe2MarketHoursType(
                MarketHours.REGULAR.id,
                0,
                MarketHours.REGULAR.displayName,
                MarketHours.REGULAR.description,
                ResourceIds.regularHoursIcon
        )

        val EXTENDED = Oe2MarketHoursType(
                MarketHours.EXTENDED.id,
                1,
                MarketHours.EXTENDED.displayName,
                MarketHours.EXTENDED.description,
                ResourceIds.extendedHoursIcon
        )

        val OVERNIGHT = Oe2MarketHoursType(
                MarketHours.OVERNIGHT.id,
                2,
                MarketHours.OVERNIGHT.displayName,
                MarketHours.OVERNIGHT.description,
                ResourceIds.overnightHoursIcon
        )

        /**
         * Goes back through the stored id rather than through the instance.
         */
        fun toMarketHours(marketHoursType: Oe2MarketHoursType): MarketHours {
            return MarketHours.getById(marketHoursType.marketHoursId)
        }

        /**
         * Null gives null; each of the three MarketHours values maps to its one shared instance.
         */
        fun fromMarketHours(marketHours: MarketHours?): Oe2MarketHoursType? {
            return when (marketHours) {
                null -> null
                MarketHours.REGULAR -> REGULAR
                MarketHours.EXTENDED -> EXTENDED
                MarketHours.OVERNIGHT -> OVERNIGHT
            }
        }

        /**
         * Null or empty input gives an empty list; otherwise order is kept, and the assertion
         * holds because only a null element would map to null.
         */
        fun fromMarketHoursList(marketHoursList: List<MarketHours>?): List<Oe2MarketHoursType> {
            if (marketHoursList.isNullOrEmpty())
                return emptyList()
            return marketHoursList.map { fromMarketHours(it)!! }
        }
    }
}
