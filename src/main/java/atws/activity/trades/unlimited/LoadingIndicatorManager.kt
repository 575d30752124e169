/*
 * Toggles one indicator view found in the container: it is VISIBLE while the observed request
 * state is IN_PROGRESS_SHORT or IN_PROGRESS_LONG, and GONE for every other state.
 */
package atws.activity.trades.unlimited

import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

class LoadingIndicatorManager(container: View, @IdRes indicatorId: Int) {

    private val indicatorView: View = container.requireViewById(indicatorId)

    fun observeLoading(
        lifecycleOwner: LifecycleOwner,
        liveDataToObserve: LiveData<UnlimitedTradesSubscription.RequestState>
    ) {
        liveDataToObserve.observe(lifecycleOwner) {
            onChanged(it)
        }
    }

    private fun onChanged(state: UnlimitedTradesSubscription.RequestState) {
        val display = when (state) {
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT,
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG -> true

            else -> false
        }

        // GONE rather than INVISIBLE, so the indicator gives back its layout space when not
        // loading.
        indicatorView.visibility = if (display) View.VISIBLE else View.GONE
    }

}
