package atws.activity.quotes.edit2

import k7.I

class ErrorStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs errorState with a new ErrorEventCollector built on each invoke.
        fragment.subscription.getErrorState().collect(
            ErrorEventCollector(fragment)::invoke
        )
    }
}
