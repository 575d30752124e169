package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class UnsavedChangesStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs unsavedChangesState with a new UnsavedChangesEventCollector built on each invoke.
        e_2.h(
            fragment.subscription.getUnsavedChangesState(),
            UnsavedChangesEventCollector(fragment)::invoke
        )
    }
}
