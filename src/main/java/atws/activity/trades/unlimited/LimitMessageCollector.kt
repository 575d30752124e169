/*
 * Collects the subscription's limit-message flow and shows a snackbar saying the trade range is
 * limited to 7 days. Null emissions are skipped.
 */
package atws.activity.trades.unlimited

import atws.app.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import resources.StringResources

class LimitMessageCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.requireSubscription().limitMessageFlow().collectLatest {
            it?.also {
                // The snackbar stays up for 5000 ms and is anchored to the fragment's coordinator
                // view.
                val snackbar = Snackbar.make(fragment.m_coordinator, StringResources.getString(R.string.TRADE_RANGE_IS_LIMITED_TO_7_DAYS), 5000)
                fragment.showSnackbar(snackbar)
                // The message is consumed only after the snackbar has been handed to the fragment.
                fragment.requireSubscription().consumeLimitMessage()
            }
        }
    }
}
