package atws.shared.activity.quotes.simplified

/**
 * id is the only property, so equality and hashing follow it alone.
 */
data class AddInstrumentRow(override val id: String) : ISimplifiedWatchlistItem {
    override fun itemType() = ISimplifiedWatchlistItem.ItemType.ADD_INSTRUMENT
}
