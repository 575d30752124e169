/*
 * Collects the subscription's watchlist-name state and hands each emitted value, null included, to
 * one WatchlistNameCollector built for this fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class WatchlistNameStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getWatchlistNameState().collect(
            WatchlistNameCollector(fragment)::invoke
        )

    }
}
