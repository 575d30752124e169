/*
 * Gives order entry six fixed time-in-force choices, each pairing a time-in-force key and a
 * numeric id with a title, a description resource and an icon for display. The companion converts
 * in three ways: it finds a choice by id through the all list, builds an OrderDestination from a
 * choice's key and id, and maps a destination back by its time in force. A destination with any
 * other time in force gets a new entry.
 */
package atws.shared.activity.orders.oe2

import resources.StringResources
import orders.OrderDestination
import orders.TimeInForce
import app.resources.ResourceIds
import app.resources.StringIds
import app.orders.ui.DescribedItem

class TifType(
    val tif: String,
    val tifId: Int,  // OrderDestination id
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int,
) : DescribedItem {

    /**
     * The titles are read from string resources once, when the class is initialized, and are kept
     * from then on.
     */
    companion object {
        // Order ID mapping:
        // DAY (0), GTC (1), GTD (2), OPG (3), FOK (4), IOC (5)
        val DAY = TifType(TimeInForce.DAY.key(), 0, StringResources.getString(StringIds.tifDayTitle), StringIds.tifDayDescription, ResourceIds.tifDayIcon)
        val GTC = TifType(TimeInForce.GTC.key(), 1, StringResources.getString(StringIds.tifGtcTitle), StringIds.tifGtcDescription, ResourceIds.tifGtcIcon)
        val OPG = TifType(TimeInForce.IOC.key(), 3, StringResources.getString(StringIds.tifOpgTitle), StringIds.tifOpgDescription, ResourceIds.tifOpgIcon)
        val GTD = TifType(TimeInForce.PAX.key(), 2, StringResources.getString(StringIds.tifGtdTitle), StringIds.tifGtdDescription, ResourceIds.tifGtdIcon)
        val FOK = TifType(TimeInForce.OVT.key(), 4, StringResources.getString(StringIds.tifFokTitle), StringIds.tifFokDescription, ResourceIds.tifFokIocIcon)
        val IOC = TifType(TimeInForce.OND.key(), 5, StringResources.getString(StringIds.tifIocTitle), StringIds.tifIocDescription, ResourceIds.tifFokIocIcon)

        /**
         * fromId searches this list in this order. The ids are unique among the six, so at most
         * one matches: fromId(2) gives GTD and fromId(9) gives null.
         */
        val all = listOf(DAY, GTC, OPG, GTD, FOK, IOC)

        /**
         * Find TifType by tif id number
         */
        fun fromId(tifId: Int): TifType? = all.find { it.tifId == tifId }

        /**
         * The key and id pass through unchanged, so GTC yields a destination with id 1.
         */
        fun toOrderDestination(tifType: TifType): OrderDestination = OrderDestination(tifType.tif, tifType.tifId)

        /**
         * Maps the destination's time in force to a known TifType; any other one gets a new TifType
         * with the DAY description and icon.
         */
        fun fromOrderDestination(destination: OrderDestination?): TifType? {
            // This is the only case that returns null.
            if (destination == null) return null
            return when (destination.timeInForce()) {
                TimeInForce.DAY -> DAY
                TimeInForce.GTC -> GTC
                TimeInForce.PAX -> GTD
                TimeInForce.IOC -> OPG
                TimeInForce.OVT -> FOK
                TimeInForce.OND -> IOC
                else -> {
                    val timeInForce = destination.timeInForce()
                    // Unlike the constants, this entry takes its id from the destination and its
                    // title from the time in force's display name.
                    TifType(timeInForce.key(), destination.id(), timeInForce.displayName(), StringIds.tifDayDescription, ResourceIds.tifDayIcon)
                }
            }
        }

        /**
         * Null or empty input gives an empty list. Each element maps to a TifType, because null
         * comes back only for a null destination.
         */
        fun fromOrderDestinations(destinations: List<OrderDestination>?): List<TifType> =
            if (destinations.isNullOrEmpty()) emptyList()
            else destinations.map { fromOrderDestination(it)!! }
    }
}
