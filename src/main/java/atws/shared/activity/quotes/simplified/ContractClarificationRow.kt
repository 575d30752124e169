package atws.shared.activity.quotes.simplified

/**
 * A note shown under the watchlist rows that explains a kind of contract: its clarification type
 * is its id and text is the (html) note.
 */
data class ContractClarificationRow(private val clarificationType: String, val text: String) : ISimplifiedWatchlistItem {
    override fun getId() = clarificationType

    override fun getItemType() = ISimplifiedWatchlistItem.ItemType.CONTRACT_CLARIFICATION
}
