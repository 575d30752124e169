/*
 * Keeps the margin cushion shown in tracked condition cells in step with account data for one
 * account or allocation id. onConditionRemoved adds a cell, seeding its cushion from cached data
 * when already subscribed, then onCancelCondition adds the "Cushion" listener once the set is
 * non-empty. Each onSuccess copies the new value into every cell that differs and refreshes once.
 * onConditionChanged drops a cell by id; when the set empties while subscribed, onAddCondition
 * removes the listener and clears the flag.
 */
package atws.activity.orders.orderconditions

import orders.AccountRelatedData
import orders.AccountRelatedDataCallback
import orders.AccountRelatedDataListener
import orders.AccountRelatedDataManager

class AccountCushionConditionTracker(private val listener: OrderConditionsCallback, private val selectedAccountOrAllocId: String) :
    OrderConditionsListener, AccountRelatedDataCallback {
    private val conditionCells = mutableSetOf<ConditionItemRef>()
    private val cushionListener = AccountRelatedDataListener(setOf("Cushion"), this)
    /**
     * True from subscribe until onAddCondition; it prevents a second listener registration and
     * tells onConditionRemoved whether to read the cache.
     */
    internal var subscribed = false

    private fun subscribe() {
        AccountRelatedDataManager.addListener(selectedAccountOrAllocId, null, cushionListener)
        subscribed = true
    }

    override fun onSuccess(accountRelatedData: AccountRelatedData) {
        accountRelatedData.accountRelatedDataMap
            ?.get("Cushion")?.let { value ->
                val conditionsIterator = conditionCells.iterator()
                // For example, with three cells of which one already holds the value, two are
                // replaced and onRefresh runs once.
                var shouldRefresh = false
                while (conditionsIterator.hasNext()) {
                    val cellRef = conditionsIterator.next()
                    val cell = cellRef.value as ConditionCellItem
                    val item = cell.marketDataParam
                    if (item.marginCushion != value) {
                        cellRef.value = cell.copy(
                            marketDataParam = item.copy(marginCushion = value)
                        )
                        shouldRefresh = true
                    }
                }
                if (shouldRefresh) {
                    listener.onRefresh()
                }
            }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        conditionCells.removeIf { it.value.id == item.id }
        if (conditionCells.isEmpty()) {
            if (subscribed) {
                onAddCondition()
            }
        }
    }

    override fun onAddCondition() {
        AccountRelatedDataManager.removeListener(selectedAccountOrAllocId, cushionListener)
        subscribed = false
    }

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        if (subscribed) {
            // The field is set in place and becomes null when there is no cached data or no
            // Cushion key.
            val marketDataParam = (conditionCellRef.value as ConditionCellItem).marketDataParam
            marketDataParam.marginCushion =
                AccountRelatedDataManager.getCachedAccountRelatedDataForAccount(selectedAccountOrAllocId)?.accountRelatedDataMap
                    ?.get("Cushion")
        }
        conditionCells += conditionCellRef
        // Subscribes only when not yet subscribed.
        onCancelCondition()
    }

    override fun onCancelCondition() {
        if (conditionCells.isNotEmpty() && !subscribed) {
            subscribe()
        }
    }
}
