/*
 * Keeps the daily P&L and base currency shown on condition cells current. Refs passed to
 * onConditionRemoved join a tracked set and start a subscription to PortfolioTotalsManager plus a
 * base currency request. onConditionChanged drops a ref by id, and once the set is empty
 * onAddCondition unsubscribes. Partition and visibility updates are posted through
 * BaseTwsPlatform, written into every tracked ref as new cell copies, and announced with
 * listener.onRefresh.
 */
package atws.activity.orders.orderconditions

import currency.BaseCurrencyProvider
import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.app.BaseTwsPlatform
import atws.shared.util.BaseUIUtil
import control.Control
import portfolio.AccountSummaryData
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import utils.CommonUtils2
import utils.RequestState

class ConditionPnlUpdater(private val listener: OrderConditionsCallback, private val selectedAccountOrAllocId: String) : OrderConditionsListener, PortfolioTotalsManager.PortfolioTotalsListener {

    /**
     * Latest account summary from a partition update; it is null until the first one arrives, and
     * until then refreshes do nothing.
     */
    private var partitionData: AccountSummaryData? = null
    /**
     * True between subscribe and onAddCondition, so a second tracked ref does not subscribe again.
     */
    private var isSubscribed: Boolean = false
    /**
     * Each value must be a ConditionCellItem, because every use casts it.
     */
    private val conditionCellRefs = mutableSetOf<ConditionItemRef>()
    /**
     * Tracks the base currency request: subscribe sets Queued unless a request is Ongoing,
     * requestBaseCurrency only starts from Queued, and the callbacks end in Finished or Failed, so
     * overlapping subscribes never start a second request.
     */
    private var requestState = RequestState.NotQueued

    override fun onConditionChanged(item: ConditionCellItem) {
        // Matches by item id, so a changed copy of the cell still removes its old ref.
        conditionCellRefs.removeIf { matchesItem(item, it) }
        if (conditionCellRefs.isEmpty() && isSubscribed) {
            onAddCondition()
        }
    }

    override fun onAddCondition() {
        PortfolioTotalsManager.removeListener(this)
        isSubscribed = false
    }

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        // When already subscribed, seeds the new cell at once from the last partition data; if
        // none has arrived yet, both fields become null.
        if (isSubscribed) {
            (conditionCellRef.value as ConditionCellItem).marketDataParam.apply {
                dailyPnl = partitionData?.let { PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(it) ?: "" }
                dailyPnlPercent = partitionData?.let { PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(it) ?: "" }
            }
        }
        (conditionCellRef.value as ConditionCellItem).marketDataParam.marketDataUnitString =
            BaseCurrencyProvider.instance.baseCurrency ?: ""
        conditionCellRefs.add(conditionCellRef)
        // Subscribes only if not subscribed yet.
        onCancelCondition()
    }

    override fun onCancelCondition() {
        if (conditionCellRefs.isNotEmpty() && !isSubscribed) {
            subscribe()
        }
    }

    override fun onPartitionUpdated(partition: Partition) {
        BaseTwsPlatform.post { onPartitionChanged2(partition) }
    }

    /**
     * The visible flag is not used here; refreshPnlValues checks visibility itself.
     */
    override fun onVisibilityUpdated(visible: Boolean) {
        BaseTwsPlatform.post { onDataChanged() }
    }

    private fun onPartitionChanged2(partition: Partition) {
        partitionData = partition.accountSummaryData()
        refreshPnlValues()
    }

    private fun onDataChanged() {
        refreshPnlValues()
    }

    private fun matchesItem(item: ConditionCellItem, conditionCellRef: ConditionItemRef): Boolean {
        return conditionCellRef.value.id == item.id
    }

    private fun requestBaseCurrency() {
        if (requestState != RequestState.Queued) return

        requestState = RequestState.Ongoing
        BaseCurrencyProvider.instance.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<MutableList<out Any?>?> {

            override fun onFail(message: String) {
                BaseUIUtil.runOnUiThread {
                    requestState = RequestState.Failed
                    CommonUtils2.logError("Failed to get base currency.")
                }
            }

            override fun onData(list: MutableList<out Any?>?) {
                BaseUIUtil.runOnUiThread {
                    requestState = RequestState.Finished
                    conditionCellRefs.forEach { conditionCellRef ->
                        val cellItem = conditionCellRef.value as ConditionCellItem
                        // Replaces the ref's item with a copy instead of editing it, so the
                        // earlier item object keeps its old values.
                        conditionCellRef.value = cellItem
                            .copy(
                                marketDataParam = cellItem.marketDataParam
                                    .copy(marketDataUnitString = BaseCurrencyProvider.instance.baseCurrency ?: "")
                            )
                    }
                    listener.onRefresh()
                }
            }
        })
    }

    private fun subscribe() {
        val account = Control.getInstance().selectedAccount
        // P&L updates are only registered when this updater's id is the selected account;
        // otherwise only the base currency is fetched, yet isSubscribed still becomes true.
        if (selectedAccountOrAllocId == account?.accountId()) {
            PortfolioTotalsManager.addListener(
                this,
                PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS
            )
        }
        if (requestState != RequestState.Ongoing) {
            requestState = RequestState.Queued
        }
        requestBaseCurrency()
        isSubscribed = true
    }

    private fun refreshPnlValues() {
        val isVisible = PortfolioTotalsManager.isVisible()
        // A null visibility counts as hidden.
        if (isVisible != true) return

        partitionData?.let {
            val dailyPnl = PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(it) ?: ""
            val dailyPnlPercent = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(it) ?: ""
            conditionCellRefs.forEach { conditionCellRef ->
                val cellItem = conditionCellRef.value as ConditionCellItem
                conditionCellRef.value = cellItem
                    .copy(marketDataParam = cellItem.marketDataParam
                        .copy(dailyPnl = dailyPnl, dailyPnlPercent = dailyPnlPercent))
            }
            listener.onRefresh()
        }
    }
}
