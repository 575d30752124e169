/*
 * Collects the subscription's max-items state and passes each emitted value, null included, to one
 * MaxItemsEventCollector created for this fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class MaxItemsStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getMaxItemsState().collect(
            MaxItemsEventCollector(fragment)::invoke
        )
    }
}
