package atws.activity.quotes.edit2

import k7.I

class WatchlistNameStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs watchlistNameState with a new WatchlistNameCollector built on each invoke.
        fragment.subscription.getWatchlistNameState().collect(
            WatchlistNameCollector(fragment)::invoke
        )

    }
}
