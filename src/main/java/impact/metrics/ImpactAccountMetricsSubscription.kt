/*
 * Keeps a state holder of formatted account metrics current while subscribed. subscribe registers
 * with PortfolioTotalsManager for the flags list, and unsubscribe removes the listener. Each
 * partition update is posted through BaseTwsPlatform.post and then copied into viewState by
 * updateMetrics, and readers observe the result through getViewState.
 */
package impact.metrics

import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import state.MutableState
import state.StateFactory
import state.StateFlow2
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class ImpactAccountMetricsSubscription(key: BaseSubscription.SubscriptionKey): StateBoundSubscription(key), PortfolioTotalsManager.PortfolioTotalsListener {
    /**
     * Starts with empty strings and null annotation data until the first partition that has an
     * account summary arrives.
     */
    private val viewState: MutableState<ImpactAccountMetricsViewState> = StateFactory.create(ImpactAccountMetricsViewState("", null, "", "", "", ""))

    fun getViewState(): StateFlow2<ImpactAccountMetricsViewState> {
        return viewState
    }

    override fun getTypeName(): String {
        return "ImpactAccountMetricsSubscription"
    }

    override fun subscribe() {
        PortfolioTotalsManager.addListener(this, flags)
    }

    override fun unsubscribe() {
        PortfolioTotalsManager.removeListener(this)
    }

    override fun onPartitionUpdated(partition: Partition) {
        // The update is posted rather than applied inside the listener call, so the state write
        // runs wherever BaseTwsPlatform.post runs its tasks.
        BaseTwsPlatform.post {
            updateMetrics(partition, this)

        }
    }

    companion object {
        /**
         * Fields requested from PortfolioTotalsManager on subscribe.
         */
        val flags = listOf(
        PartitionAllocationDataAdapter.NET_LIQUIDATION.flag(),
        PartitionAllocationDataAdapter.DAILY_PNL.flag(),
        PartitionAllocationDataAdapter.DAILY_PNL_PCT.flag(),
        PartitionAllocationDataAdapter.UNREALIZED_PNL.flag(),
        PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.flag(),
        "af")

        fun updateMetrics(partition: Partition, subscription: ImpactAccountMetricsSubscription) {
            // If the partition has no account summary, the state is left unchanged. Otherwise
            // every field is replaced: a missing value becomes an empty string, and annotation
            // data becomes null when annotateData() is null or has no net liquidation entry.
            partition.accountSummary()?.let { accountSummary ->
                subscription.viewState.value.let {
                    subscription.viewState.value = it.copy(
                        netLiqValue = PartitionAllocationDataAdapter.NET_LIQUIDATION.data(accountSummary) ?: "",
                        netLiqAnnotateData = accountSummary.annotateData()?.get(PartitionAllocationDataAdapter.NET_LIQUIDATION.flag()),
                        dailyPnlValue = PartitionAllocationDataAdapter.DAILY_PNL.data(accountSummary) ?: "",
                        dailyPnlPercentValue = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(accountSummary) ?: "",
                        unrealizedPnlValue = PartitionAllocationDataAdapter.UNREALIZED_PNL.data(accountSummary) ?: "",
                        unrealizedPnlPercent = PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.data(accountSummary) ?: ""
                    )
                }
            }
        }
    }
}
