package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class SavingStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs savingState with a new SavingWatchlistNameCollector built on each invoke.
        e_2.h(
            fragment.subscription.getSavingState(),
            SavingWatchlistNameCollector(fragment)::invoke
        )
    }
}
