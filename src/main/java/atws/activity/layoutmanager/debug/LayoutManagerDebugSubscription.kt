/*
 * Builds a synthetic table of 500 rows by 40 cells, with 40 headers and 40 random column widths,
 * and publishes it through a StateFlow with two full-screen rows mixed in. While polling is on, a
 * main-scope coroutine rewrites market-data text in a random subset of rows every second and emits
 * a fresh list. toggleTimer switches polling, activation restarts it only if enabled, and
 * deactivation cancels it. Row clicks become click messages on the same state.
 */
package atws.activity.layoutmanager.debug

import atws.activity.layoutmanager.debug.LayoutManagerDebugAdapter.RowClickListener
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.util.BaseUIUtil
import app.grid.ColumnWidthData
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import layout.debug.ClickMessage
import layout.debug.LayoutManagerDebugState

class LayoutManagerDebugSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key), RowClickListener {
    private var pollingJob: Job? = null
    private var pollingEnabled = false
    /**
     * MainScope runs the polling loop on the main dispatcher, so row updates and emissions happen
     * on the UI thread.
     */
    private val scope = MainScope()

    private val columnWidths = createColumnWidths()
    private val rows = createRows() // mutable for demo
    private val shortFullScreenRow: TestFullScreenRow
    private val longFullScreenRow: TestFullScreenRow

    val currentState: LayoutManagerDebugState
        get() {
            return state.value
        }

    /**
     * Clears the event in place on the current value; state.value is not reassigned, so nothing is
     * emitted.
     */
    fun resetState() {
        state.value.rowClickedEvent = null
    }

    private val state: MutableStateFlow<LayoutManagerDebugState>

    init {
        // Both rows must be set before state is built, because buildRowList reads them; rows and
        // columnWidths are already filled by the initializers above.
        shortFullScreenRow = TestFullScreenRow(
            id = UUID.randomUUID().toString(),
            contentText = "full screen item content"
        )

        longFullScreenRow = TestFullScreenRow(
            id = UUID.randomUUID().toString(),
            contentText = "long long long long long long long long long long full screen item content"
        )
        state = MutableStateFlow(
            LayoutManagerDebugState(
                list = buildRowList(),
                headerList = createHeaders(),
                columnWidthData = columnWidths,
                rowClickedEvent = null
            )
        )
    }

    fun stateFlow(): StateFlow<LayoutManagerDebugState> = state

    override fun getSubscriptionName(): String = "LayoutManagerDebugSubscription"

    override fun onActivated() {
        // Activation alone never starts updates; it resumes them only when polling was switched on
        // and no job exists.
        if (pollingEnabled && pollingJob == null) {
            pollingJob = scope.launch {
                while (true) {
                    updateRows()
                    delay(1000)
                }
            }
        }
    }

    override fun onDeactivated() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private fun buildRowList(): MutableList<ILayoutManagerDebugItem> {
        val mutableList = mutableListOf<ILayoutManagerDebugItem>()
        mutableList.addAll(rows)
        // The second insert uses the shifted list, giving r0, short, r1, r2, r3, long, r4 and so
        // on; fewer than four rows would make it throw.
        mutableList.add(1, shortFullScreenRow)
        mutableList.add(5, longFullScreenRow)
        return mutableList
    }

    private fun createColumnWidths(): ColumnWidthData {
        val widths: MutableList<Int> = ArrayList()
        var i = 0
        // One width per column, each from R(60) inclusive up to R(140) exclusive.
        while (i < 40) {
            widths.add(
                (Random.nextInt(BaseUIUtil.R(60), BaseUIUtil.R(140)))
            )
            i++
        }

        return ColumnWidthData(widths, isFirstColumnMargin = false, isLastColumnMargin = false)
    }

    private fun createHeaders(): List<ILayoutManagerDebugHeaderCell> {
        val cells = mutableListOf<ILayoutManagerDebugHeaderCell>()
        for (i in 0 until 40) {
            cells.add(
                TestHeaderCell(
                    id = UUID.randomUUID().toString(),
                    value = "header$i"
                )
            )
        }
        return cells
    }

    private fun createCells(rowIndex: Int): List<ILayoutManagerDebugCell> {
        val cells = mutableListOf<ILayoutManagerDebugCell>()
        repeat(40) { colIndex ->
            cells.add(
                TestCell(
                    id = UUID.randomUUID().toString(),
                    value =
                        "$rowIndex-$colIndex",
                    mktDataValue = ""
                )
            )
        }
        return cells
    }

    private fun createRows(): MutableList<TestRow> {
        val rows = mutableListOf<TestRow>()
        repeat(500) { rowIndex ->
            rows.add(
                TestRow(
                    id = UUID.randomUUID().toString(),
                    items = createCells(rowIndex)
                )
            )
        }
        return rows
    }

    private fun updateRows() {
        randomizeCells()
        state.value = state.value.copy(list = buildRowList())
    }

    fun toggleTimer() {
        pollingEnabled = !pollingEnabled
        if (pollingEnabled) {
            pollingJob = scope.launch {
                while (true) {
                    updateRows()
                    delay(1000)
                }
            }
        } else {
            pollingJob?.cancel()
            pollingJob = null
        }
    }

    /**
     * Full-screen rows pass a null position, so only their id is shown.
     */
    override fun onRowClick(rowId: String, position: Int?) {
        val message = if (position != null) {
            "Row clicked at list pos: $position, row id is: $rowId"
        } else {
            "Row clicked with id: $rowId"
        }
        state.value = state.value.copy(
            rowClickedEvent = ClickMessage(message)
        )
    }

    private fun randomizeCells() {
        for (i in rows.indices) {
            // a new random step for every row
            val randomFactor = if (Random.nextBoolean()) 1 else 2
            if (i % randomFactor == 0) {
                val row = rows[i]
                val newList = mutableListOf<ILayoutManagerDebugCell>()
                for (j in row.items.indices) {
                    // The cast holds because createCells only makes TestCell items.
                    val cell = row.items[j] as TestCell
                    val newCell = cell.copy(mktDataValue = Random.nextInt(0, 30).toString())
                    newList.add(newCell)
                }
                // New cell and row objects replace the old ones, so each refreshed value is from 0
                // to 29 and the old list is left unchanged.
                rows[i] = row.copy(items = newList)
            }
        }
    }

    companion object {

    }
}
