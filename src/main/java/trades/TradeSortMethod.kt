/*
 * Enumerates the trade sort choices and converts stored ids back to choices. Each choice has a
 * persisted id and a display name read from string resources. The selected id is read from and
 * written to user persistent storage, and a missing or unknown id falls back to MOST_RECENT.
 */
package trades

import resources.StringResources
import app.logging.StringUtils
import app.resources.StringIds
import atws.shared.persistent.UserPersistentStorage

/**
 * Look at TradesSortBottomSheetDialogFragment for entry point.
 */
enum class TradeSortMethod(val id: String, val sortName: String) {

    MOST_RECENT("MOST_RECENT", StringResources.getString(StringIds.sort_most_recent)),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", StringResources.getString(StringIds.sort_alphabetical_symbol)),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", StringResources.getString(StringIds.sort_alphabetical_symbol_reversed)),
    BUYS_AND_SELLS("BUYS_AND_SELLS", StringResources.getString(StringIds.sort_buys_and_sells)),
    SELLS_AND_BUYS("SELLS_AND_BUYS", StringResources.getString(StringIds.sort_sells_and_buys));

    companion object {
        /**
         * An id that matches no entry, e.g. "BY_PRICE", yields MOST_RECENT rather than null.
         */
        fun fromId(id: String) = values().find { StringUtils.equals(it.id, id) } ?: getDefault()
        fun getDefault() = MOST_RECENT

        /**
         * If storage or its stored id is null, the default's id is looked up instead.
         */
        fun loadSavedMethod(): TradeSortMethod =
                fromId(UserPersistentStorage.instance()?.getTradeSortMethodId() ?: getDefault().id)

        fun saveMethodId(tradeSortMethodId: String) {
            UserPersistentStorage.instance()?.setTradeSortMethodId(tradeSortMethodId)
        }
    }
}
