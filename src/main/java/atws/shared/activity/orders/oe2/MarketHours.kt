/*
 * Lists the fixed trading-session choices, each with a lookup id, display text, a description
 * resource id and a sort position.
 */
package atws.shared.activity.orders.oe2

import resources.StringResources
import app.resources.StringIds

/**
 * displayName is turned into text once, when the enum class is first used, while description stays
 * a resource id.
 */
enum class MarketHours(
    val id: String,
    val displayName: String,
    val description: Int,
    val sortingOrder: Int
) {
    REGULAR(
        id = "regular",
        displayName = StringResources.getString(StringIds.regularHours),
        description = StringIds.regularHoursDescription,
        sortingOrder = 0
    ),
    EXTENDED(
        id = "extended",
        displayName = StringResources.getString(StringIds.extendedHours),
        description = StringIds.extendedHoursDescription,
        sortingOrder = 1
    ),
    OVERNIGHT(
        id = "overnight",
        displayName = StringResources.getString(StringIds.overnightHours),
        description = StringIds.overnightHoursDescription,
        sortingOrder = 2
    );

    companion object {
        /**
         * Only an exact id matches, and an unknown id makes first() throw NoSuchElementException.
         */
        @JvmStatic
        fun getById(id: String): MarketHours = values().first { it.id == id }
    }
}
