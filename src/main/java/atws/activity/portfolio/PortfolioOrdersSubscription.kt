/*
 * Subscribes to the orders table for the portfolio and exposes its state as a StateFlow of
 * PortfolioOrdersViewState for the screen to collect. Table updates, search-mode changes,
 * filter-text changes and sort requests each publish a copied state with a new event object. The
 * matching clear method then sets that field to null in place. A listener on the table model is
 * added on subscribe and removed on unsubscribe and on unbinding a fragment. Toggling filled or
 * cancelled orders flips the stored flag and then reapplies the status filter.
 */
package atws.activity.portfolio

import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import orders.view.JaltaVioSubscription
import orders.LiveOrderStatusFilterFlagType
import orders.view.JaltaVioSubscription.JaltaVioTableModel

class PortfolioOrdersSubscription(key: SubscriptionKey) : JaltaVioSubscription(
    null,
    key,
) {
    /**
     * Starts with no orders received, local search off and no pending events.
     */
    private val viewState = MutableStateFlow(PortfolioOrdersViewState(false, false, null, null, null, null))
    internal val viewStateFlow: StateFlow<PortfolioOrdersViewState>
        get() = viewState
    private val refreshOnUpdate = Runnable { refreshViewState() }

    override fun unbindFragment(fragment: BaseFragmentHost) {
        tableModel.removeListener(refreshOnUpdate)
        super.unbindFragment(fragment)
    }

    private fun refreshViewState() {
        // ordersReceived is true only when the table model is ready and also reports that orders
        // have arrived.
        viewState.value = viewState.value.copy(
            ordersReceived = tableModel.isReady() && (tableModel as JaltaVioTableModel).ordersReceived(),
            extraListenerEmitEvent = PortfolioStatics(),
        )
    }

    fun clearExtraListenerEvent() {
        // Clears by changing the current value in place, so no new state is emitted, and later
        // copies carry null, which keeps the event from being handled again.
        viewState.value.extraListenerEmitEvent = null
    }

    fun emitFilterTextChanged() {
        viewState.value = viewState.value.copy(filterTextChangedEvent = PortfolioDefaults())
    }

    fun clearFilterTextChangedEvent() {
        viewState.value.filterTextChangedEvent = null
    }

    fun getViewState(): PortfolioOrdersViewState = viewState.value

    fun clearLocalSearchModeSetEvent() {
        viewState.value.localSearchModeSetEvent = null
    }

    fun setLocalSearchMode(localSearchMode: Boolean) {
        viewState.value = viewState.value.copy(
            localSearchMode = localSearchMode,
            localSearchModeSetEvent = PortfolioUtilities(),
        )
    }

    fun toggleCancelledOrders() {
        // When no storage instance exists, nothing is flipped, but the filter is still refreshed.
        UserPersistentStorage.instance()?.let { it.setShowCancelledOrders(!it.showCancelledOrders()) }
        refreshOrderStatusFilter()
    }

    fun toggleFilledOrders() {
        UserPersistentStorage.instance()?.let { it.setShowFilledOrders(!it.showFilledOrders()) }
        refreshOrderStatusFilter()
    }

    fun emitUpdateSort() {
        viewState.value = viewState.value.copy(updateSortEvent = PortfolioConstants())
    }

    fun clearUpdateSortEvent() {
        viewState.value.updateSortEvent = null
    }

    override fun isExtraRowsEnabled(): Boolean = true
    override fun getSubscriptionName(): String = "PortfolioOrdersSubscription"

    // Applies the persisted order status filter and resubscribes when it differs from the current one.
    fun refreshOrderStatusFilter() {
        val currentStatus = (tableModel as JaltaVioTableModel).flagType()
        if (currentStatus != LiveOrderStatusFilterFlagType.bySharedPref) {
            (tableModel as JaltaVioTableModel?)?.setFlagType(LiveOrderStatusFilterFlagType.bySharedPref)
            resubscribe()
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        tableModel.addListener(refreshOnUpdate)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        tableModel.removeListener(refreshOnUpdate)
    }
}
