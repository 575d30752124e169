/*
 * Collects the subscription's unsaved-changes state and passes each emitted value, null included,
 * to one UnsavedChangesEventCollector created for this fragment.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

class UnsavedChangesStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.subscription.getUnsavedChangesState().collect(
            UnsavedChangesEventCollector(fragment)::invoke
        )
    }
}
