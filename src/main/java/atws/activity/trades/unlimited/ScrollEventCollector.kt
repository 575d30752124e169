/*
 * Listens to the subscription's scroll-signal flow and smoothly scrolls the trades list back to
 * position 0 for each non-null signal.
 */
package atws.activity.trades.unlimited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class ScrollEventCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.requireSubscription().scrollSignalFlow().collectLatest {
            it?.also {
                // The signal is consumed before scrolling starts.
                fragment.requireSubscription().consumeScrollSignal()
                fragment.m_tradesRecyclerView.smoothScrollToPosition(0)
            }
        }
    }
}
