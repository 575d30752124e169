/*
 * A watchlist row of the GFIS item type; its id and its equality come from the given id.
 */
package atws.shared.activity.quotes.simplified

data class GFISRow(private val rowId: String) : ISimplifiedWatchlistItem {
    override fun getId() = rowId

    override fun getItemType() = ISimplifiedWatchlistItem.ItemType.GFIS
}
