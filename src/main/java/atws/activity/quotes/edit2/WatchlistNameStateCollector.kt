package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class WatchlistNameStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs watchlistNameState with a new WatchlistNameCollector built on each invoke.
        e_2.h(
            fragment.subscription.getWatchlistNameState(),
            WatchlistNameCollector(fragment)::invoke
        )

    }
}
