/*
 * Binds the multi-exchange event contract selector on an order edit screen to its logic object.
 * bindSelector looks up the container and label views, then starts four coroutines tied to the
 * fragment's view lifecycle. One renders view state while STARTED and may show a tooltip. The
 * other three handle signals (utility, dismiss, speed bump) while RESUMED, clearing each signal on
 * the logic before acting on it. Tapping the selector opens a bottom sheet only when the listener
 * gives a side and selection is enabled.
 */
package atws.activity.orders.ecselector

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.marker.ContractViewHolder
import atws.activity.base.BaseActivity
import atws.activity.orders.OrderEditFragment
import atws.app.R
import atws.shared.activity.orders.PredictionMarketsTooltip
import atws.shared.ui.tooltip.TooltipType
import control.EventContractData
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Handles UI binding and reactive state observation for [EventContractMultiExchangeSelectorLogic] in [OrderEditFragment].
 *
 * Responsible for rendering the selector view, launching the bottom sheet,
 * managing tooltips, observing utility/signal states, and triggering speed bump display.
 */
class OrderEditSelectorBinder(
    private val fragment: OrderEditFragment,
    private val listener: SelectorListener,
) {
    /**
     * Uses the fragment's viewLifecycleOwner, so it must be called once the fragment has a view,
     * and all collectors stop when that view is destroyed.
     */
    fun bindSelector(rootView: View, logic: EventContractMultiExchangeSelectorLogic) {
        val containerView = rootView.requireViewById<View>(R.id.eventContractMultiExchangeSelectorContainer)
        val viewHolder = ContractViewHolder(containerView)
        val tvLabelView = containerView.requireViewById<View>(R.id.tvLabel)

        val lifecycleOwner = fragment.viewLifecycleOwner

        lifecycleOwner.lifecycleScope.launch {
            // Collection restarts every time the view returns to STARTED, and collectLatest drops
            // an unfinished bind when a newer state arrives.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                logic.viewStateFlow.collectLatest { viewState ->
                    viewHolder.bind(viewState) {
                        showSelectorSheet(logic)
                    }
                    if (viewState.isSelectionEnabled && TooltipType.PREDICTION_MARKETS_EXCHANGE.shouldBeShown()) {
                        // Leaving the lambda skips only the tooltip for this state, for example
                        // when the fragment is detached or the host is not a BaseActivity.
                        val ctx = fragment.context ?: return@collectLatest
                        val activity = fragment.activity as? BaseActivity ?: return@collectLatest
                        activity.showTooltip(PredictionMarketsTooltip(ctx), tvLabelView)
                    }
                }
            }
        }
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                logic.utilityFlow.collectLatest { utilityState ->
                    if (utilityState != null) {
                        // The signal is cleared before the listener is called, so a later restart
                        // of this collector does not see the same value again.
                        logic.clearUtility()
                        listener.onCleared()
                    }
                }
            }
        }
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                logic.dismissFlow.collectLatest { signal ->
                    if (signal != null) {
                        logic.clearDismiss()
                        listener.onSelected()
                    }
                }
            }
        }
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Here collect is used, not collectLatest. The logic is deactivated only when show
                // returns true; if it returns false, the logic stays active.
                logic.speedBumpFlow.collect { params ->
                    if (params != null) {
                        val fragmentManager = fragment.childFragmentManager
                        val launched = ECSpeedBumpBottomSheet.launcher.show(fragmentManager, params)
                        if (launched) logic.deactivate()
                    }
                }
            }
        }
    }

    private fun showSelectorSheet(logic: EventContractMultiExchangeSelectorLogic) {
        val side = listener.side
        // This reads the current state, not the state that was bound, so a tap after selection was
        // disabled does nothing.
        if (side == null || !logic.viewStateFlow.value.isSelectionEnabled)
            return

        val fragmentManager = fragment.childFragmentManager
        val params = EventContractMultiExchangeSelectorBottomSheet.Params(side.codeName)
        EventContractMultiExchangeSelectorBottomSheet.launcher.show(fragmentManager, params)
    }

    interface SelectorListener {
        val side: EventContractData.Side?
        fun onSelected()
        fun onCleared()
    }
}
