/*
 * Collects trade results from the subscription and opens the details of each non-null result.
 */
package atws.activity.trades.unlimited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class TradeResultCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.requireSubscription().tradeResultFlow().collectLatest {
            it?.also {
                // The result is marked handled before its details screen opens.
                fragment.requireSubscription().markTradeResultHandled()
                fragment.openTradeDetails(it)
            }
        }
    }
}
