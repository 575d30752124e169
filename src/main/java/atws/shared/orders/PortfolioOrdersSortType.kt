/*
 * Defines the sort orders for portfolio orders. Each constant pairs a stable code string, used for
 * lookup, with a string resource id that supplies its visible label.
 */
package atws.shared.orders

import resources.StringResources
import app.logging.StringUtils
import app.resources.StringIds

enum class PortfolioOrdersSortType(private val codeName: String, private val displayNameRes: Int) {
    MOST_RECENT("MOST_RECENT", StringIds.most_recent),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", StringIds.alphabetical_symbol),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", StringIds.alphabetical_symbol_reversed),
    ORDER_STATUS("ORDER_STATUS", StringIds.order_status),
    BUYS_SELLS("BUYS_SELLS", StringIds.buys_sells),
    SELLS_BUYS("SELLS_BUYS", StringIds.sells_buys);

    fun codeName(): String {
        return codeName
    }

    companion object {
        @JvmStatic
        fun getByCodeName(codeName: String?): PortfolioOrdersSortType {
            for (value in values()) {
                if (StringUtils.equals(value.codeName, codeName)) {
                    return value
                }
            }
            return MOST_RECENT
        }
    }

    fun displayName(): String {
        // Resolves the label from resources on each call, so it follows the current locale instead
        // of being fixed when the enum loads.
        return StringResources.getString(displayNameRes)
    }
}
