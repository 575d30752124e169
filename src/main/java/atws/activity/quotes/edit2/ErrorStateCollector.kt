/*
 * Collects the subscription's error state and hands every emitted value, null included, to one
 * ErrorEventCollector created for the same fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class ErrorStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getErrorState().collect(
            ErrorEventCollector(fragment)::invoke
        )
    }
}
