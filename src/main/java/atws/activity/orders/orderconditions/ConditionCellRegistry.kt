/*
 * Keeps condition cells filled with the price trigger methods of their contract. Cells are kept in
 * sets keyed by conditionCondIdEx. onConditionRemoved files a cell under its key and refreshes it,
 * onConditionChanged drops the cells whose id matches, and onCellChanged refreshes one cell.
 */
package atws.activity.orders.orderconditions

import control.Control
import utils.addToSet
import utils.removeSetIf

class ConditionCellRegistry(
        val listener: OrderConditionsCallback
) : OrderConditionsListener, ConditionCellManager.CellChangeListener {
    /**
     * Matches by id alone, so cells with other ids under the same key are kept.
     */
    private fun matchesItem(item: ConditionCellItem, cellRef: ConditionItemRef): Boolean = cellRef.value.id == item.id

    private val cellsByKey: MutableMap<String, MutableSet<ConditionItemRef>> = LinkedHashMap()

    override fun onCellChanged(cellRef: ConditionItemRef) {
        refreshCell(cellRef)
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // Throws when the item has no uiOrderConditionParam or no conditionCondIdEx.
        cellsByKey.removeSetIf(item.uiOrderConditionParam!!.conditionCondIdEx!!) { cellRef -> matchesItem(item, cellRef) }
    }

    override fun onAddCondition() {}

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        (conditionCellRef.value as? ConditionCellItem)?.uiOrderConditionParam?.conditionCondIdEx?.let { key ->
            cellsByKey.addToSet(key, conditionCellRef)
            refreshCell(conditionCellRef)
        }
    }

    override fun onCancelCondition() {}

    // Puts the contract's price trigger methods into the cell and picks the first one when none is set yet
    fun refreshCell(cellRef: ConditionItemRef) {
        val cellItem = cellRef.value as ConditionCellItem
        val triggerMethodIds = Control.getInstance().getRecordByConid(cellItem.uiOrderConditionParam!!.conditionCondIdEx!!).availablePriceTriggerMethodIds
        // A null list leaves the cell as it is and sends no refresh. An empty list is stored,
        // leaves triggerMethodId null, and still triggers a refresh.
        triggerMethodIds?.let {
            cellRef.value = cellItem.copy(
                    marketDataParam = cellItem.marketDataParam.copy(availablePriceTriggerMethodIds = triggerMethodIds),
                    uiOrderConditionParam = cellItem.uiOrderConditionParam!!.let { if (it.triggerMethodId == null) it.copy(triggerMethodId = triggerMethodIds.firstOrNull()) else it }
            )
            listener.onRefresh()
        }
    }
}
