/*
 * Collects the subscription's saving state and hands each emitted value, null included, to one
 * SavingWatchlistNameCollector built for this fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class SavingStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getSavingState().collect(
            SavingWatchlistNameCollector(fragment)::invoke
        )
    }
}
