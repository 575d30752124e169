/*
 * Connects a contract selector model to an observable result for a watchlist screen. The model is
 * built from the parcelled params, a source that lists one market data field, and a listener that
 * turns submitted records into a WatchlistContractSelection. onStart and onStop start and stop the
 * model's watching, and clearResult resets the published value to null.
 */
package app.watchlist.contractselector

import app.impact.icons.MarketDataField
import app.quote.QuotePersistentItem
import atws.activity.contractselector.ContractSelectorModel
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import control.Record
import state.MutableObservableState
import state.ObservableState
import state.StateFactory

/**
 * Subscription to the contracts selected by the user for a watchlist
 */
class WatchlistContractSelectorSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: WatchlistContractSelectorParams
) : StateBoundSubscription(key) {

    override fun getSubscriptionName() = "WatchlistContractSelectorSubscription"

    private val mutableResultLiveData: MutableObservableState<WatchlistContractSelection?> = StateFactory.stateOf(null)

    /**
     * A read-only view of the same state, so only this class can publish or clear the result.
     */
    val resultLiveData: ObservableState<WatchlistContractSelection?> get() = mutableResultLiveData

    val contractSelector = ContractSelectorModel(
        params.contractSelectorSubscriptionParams,
        DefaultContractSource(),
        object : ContractSelectorModel.SelectionListener {
            override fun onSubmit(recordListForSelected: List<Record>) {
                mutableResultLiveData.value = WatchlistContractSelection(
                    quotePersistentItems = recordListForSelected.map { QuotePersistentItem.QuotePersistentItemBuilder(it.conidEx()).setSecType(it.secType).build() },
                    nameSuggestion = params.initialNameSuggestion
                )
            }
        }
    )

    override fun onStart() {
        contractSelector.startWatching()
    }

    class DefaultContractSource : ContractSelectorModel.ItemsProvider {

        override val items: List<Int> = listOf(
            MarketDataField.tag18
        )
    }

    override fun onStop() {
        contractSelector.stopWatching()
    }

    /**
     * After a clear, observers see null until the next submit.
     */
    fun clearResult() {
        mutableResultLiveData.value = null
    }
}
