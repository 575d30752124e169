/*
 * Puts a non-null watchlist name into the name input reached through the fragment's binding, after
 * first clearing that name state in the subscription; a null name is skipped.
 */
package atws.activity.quotes.edit2

class WatchlistNameCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(name: WatchlistEditorSubscription.WatchlistName?) {
        if (name != null) {
            fragment.subscription.clearWatchlistNameState()
            WatchlistEditorFragment
                .getBindingOf(fragment)
                .watchlistNameInput
                .setWatchlistName(name.watchlistName)
        }
    }
}
