/*
 * Builds the long-press popup rows for one watchlist record. It asks each
 * WatchlistLongPressPopupItem whether it is allowed and wraps those that pass as new
 * GeneralPopupListItem objects, keeping enum order.
 */
package atws.activity.quotes.longpresspopup

import app.events2.AbstractSubscriptionLogic
import app.quotes2.QuotePage
import atws.activity.quotes.simplified.SimplifiedWatchlistScreenType
import control.Record
import utils.popup.GeneralPopupListItem

class WatchlistPopupItemsProvider : AbstractSubscriptionLogic() {
    fun buildPopupItems(
        record: Record,
        screenType: SimplifiedWatchlistScreenType,
        quotePage: QuotePage
    ): MutableList<GeneralPopupListItem> {
        // The record's market data is passed to the subscription logic before the checks, and only
        // when an option-related entry point may show.
        if (screenType.allowImpactOptionsEntryPoint() || screenType.allowOptionChainEntryPoint()) {
            onMarketData(record)
        }
        return WatchlistLongPressPopupItem.entries
            .map {
                if (it.allowed(record, quotePage, screenType)) {
                    GeneralPopupListItem(it.id, it.generalPopupListItemParams)
                } else {
                    null
                }
            }
            .filterNotNull().toMutableList()
    }
}
