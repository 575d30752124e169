package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class ErrorStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs errorState with a new ErrorEventCollector built on each invoke.
        e_2.h(
            fragment.subscription.getErrorState(),
            ErrorEventCollector(fragment)::invoke
        )
    }
}
