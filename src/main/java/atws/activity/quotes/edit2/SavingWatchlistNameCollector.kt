package atws.activity.quotes.edit2

/**
 * Shows the saving dialog while the watchlist is being saved and removes it when the save ends.
 */
class SavingWatchlistNameCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(savingInProgress: Boolean) {
        handleSavingState(fragment, savingInProgress)
    }
}
