/*
 * Tracks, per condition cell id, whether a cell's initial value is still being prefilled from
 * current market data, and asks the callback to refresh once that settles. A cell is registered
 * through onConditionRemoved, which records its state and, if the input is not already filled,
 * schedules a prefill attempt after PREFILL_DELAY on a Timer thread that hops back to the UI
 * thread. onCellChanged can finish the prefill earlier and cancel the pending task, while
 * onConditionChanged discards both the state and the task for that id.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import java.util.Timer
import java.util.TimerTask

class OrderConditionsInitialValueTracker(private val listener: OrderConditionsCallback) :
    OrderConditionsListener, ConditionCellManager.CellChangeListener {

    private val initialValueStates: MutableMap<String, InitialValueState> = mutableMapOf()

    private val timerTasks: MutableMap<String, TimerTask> = mutableMapOf()

    private val timer = Timer()

    override fun onConditionChanged(item: ConditionCellItem) {
        val id = item.conditionItemRefId
        initialValueStates.remove(id)
        timerTasks.remove(id)?.cancel()
    }

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        val item = conditionCellRef.value as? ConditionCellItem ?: return

        val currentCellValue = item.conditionType.isInputCellFilled(item.uiOrderConditionParam)
        val isLoading = currentCellValue == true

        // A filled cell is stored as not loading and gets no timer; an unfilled one is stored as
        // loading and gets a delayed attempt.
        initialValueStates[conditionCellRef.id] = InitialValueState(conditionCellRef, !isLoading)
        if (isLoading) {
            return
        }

        val timerTask = object : TimerTask() {
            override fun run() {
                BaseTwsPlatform.runOnUiThread {
                    checkPrefillCell(conditionCellRef)

                    // The prefill attempt has finished, so the cell is no longer loading.
                    initialValueStates[conditionCellRef.id]?.isLoading = false

                    listener.onRefresh()
                }
            }
        }

        timer.schedule(timerTask, PREFILL_DELAY)
        timerTasks[conditionCellRef.id] = timerTask
    }

    override fun onCellChanged(cellRef: ConditionItemRef) {
        // Runs when the state is loading or absent; a successful prefill ends loading early and
        // cancels the delayed attempt so it does not run again.
        if (initialValueStates[cellRef.id]?.isLoading != false) {
            if (checkPrefillCell(cellRef)) {
                timerTasks[cellRef.id]?.cancel()
                initialValueStates[cellRef.id]?.isLoading = false
                listener.onRefresh()
            }
        }
    }

    override fun onAddCondition() {
        // Do nothing
    }

    override fun onCancelCondition() {
        // Do nothing
    }

    fun getInitialValueState(cellRefId: String): InitialValueState? = initialValueStates[cellRefId]

    private fun checkPrefillCell(cellRef: ConditionItemRef): Boolean {
        return (cellRef.value as ConditionCellItem).let { item ->
            item.conditionType.tryPrefillInitialValueBasedOnCurrentMarketData(item)
        }
    }

    data class InitialValueState(
        val cellRef: ConditionItemRef,
        var isLoading: Boolean
    )

    companion object {
        /**
         * Milliseconds before the delayed prefill attempt runs.
         */
        private const val PREFILL_DELAY = 1500L
    }
}
