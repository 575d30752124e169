package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class NoChangesStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs noChangesState with a new NoChangesEventCollector built on each invoke.
        e_2.h(
            fragment.subscription.getNoChangesState(),
            NoChangesEventCollector(fragment)::invoke
        )
    }
}
