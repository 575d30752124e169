/*
 * Collects the subscription's no-changes state, routing each emitted value, null included, through
 * one NoChangesEventCollector bound to this fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class NoChangesStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getNoChangesState().collect(
            NoChangesEventCollector(fragment)::invoke
        )
    }
}
