package atws.fragment.addtowatchlists

/**
 * The two tabs of the add-to-watchlists sheet: pick existing watchlists, or name a new one.
 */
enum class SelectedTab {
    EXISTING_WATCHLIST,
    NEW_WATCHLIST
}
