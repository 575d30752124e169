/*
 * When a snackbar is dismissed, downgrades a long in-progress request state to short.
 */
package atws.activity.trades.unlimited

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackbarDismissCallback(private val fragment: UnlimitedTradesFragment) : BaseTransientBottomBar.BaseCallback<Snackbar>() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        // A null subscription and every state other than IN_PROGRESS_LONG leave the state
        // unchanged.
        fragment.subscription?.takeIf { it.requestState.value == UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG }
            ?.requestState?.value = UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT
    }
}
