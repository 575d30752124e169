/*
 * Pushes each trades list emitted by the subscription into the fragment's adapter.
 */
package atws.activity.trades.unlimited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class TradesListCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.requireSubscription().tradesFlow().collectLatest {
            // If the adapter is null, the list is dropped.
            fragment.getTradesAdapter()?.submitList(it)
        }
    }
}
