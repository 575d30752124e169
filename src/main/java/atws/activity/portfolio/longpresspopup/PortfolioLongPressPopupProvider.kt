/*
 * Builds long-press popup rows for a portfolio position. buildPopupItems first passes the position
 * to onMarketData, then keeps, in declaration order, each PortfolioLongPressPopupItem whose
 * allowed check passes. getActions and getPopupItems both return that same list.
 */
package atws.activity.portfolio.longpresspopup

import app.events2.AbstractSubscriptionLogic
import portfolio.Position
import utils.popup.GeneralPopupListItem

class PortfolioLongPressPopupProvider : AbstractSubscriptionLogic() {
    fun getActions(position: Position): List<GeneralPopupListItem> = buildPopupItems(position)

    fun getPopupItems(position: Position): List<GeneralPopupListItem> = buildPopupItems(position)

    /** The rows change: positions seen before are looked at again. */
    fun reset() = clearCache()

    fun buildPopupItems(position: Position): List<GeneralPopupListItem> {
        onMarketData(position)
        return PortfolioLongPressPopupItem.entries.mapNotNull {
            if (it.allowed(position)) GeneralPopupListItem(it.id, it.generalPopupListItemParams) else null
        }
    }
}
