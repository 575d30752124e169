package atws.activity.portfolio.longpresspopup

import app.events2.AbstractSubscriptionLogic
import portfolio.Position
import utils.popup.GeneralPopupListItem

class PortfolioLongPressPopupProvider : AbstractSubscriptionLogic() {
    fun buildPopupItems(position: Position): List<GeneralPopupListItem> {
        // Called before the checks so the position's data is handled before allowed() runs. The
        // result may be empty.
        onMarketData(position)
        return PortfolioLongPressPopupItem.entries.mapNotNull {
            if (it.allowed(position)) GeneralPopupListItem(it.id, it.generalPopupListItemParams) else null
        }
    }
}
