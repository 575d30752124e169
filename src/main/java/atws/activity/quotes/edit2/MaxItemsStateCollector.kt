package atws.activity.quotes.edit2

import k7.I
import n7.e_2

class MaxItemsStateCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(scope: I) {
        // Pairs maxItemsState with a new MaxItemsEventCollector built on each invoke.
        e_2.h(
            fragment.subscription.getMaxItemsState(),
            MaxItemsEventCollector(fragment)::invoke
        )
    }
}
