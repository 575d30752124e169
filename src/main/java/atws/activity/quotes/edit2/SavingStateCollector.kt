package atws.activity.quotes.edit2

import k7.I

class SavingStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs savingState with a new SavingWatchlistNameCollector built on each invoke.
        fragment.subscription.getSavingState().collect(
            SavingWatchlistNameCollector(fragment)::invoke
        )
    }
}
