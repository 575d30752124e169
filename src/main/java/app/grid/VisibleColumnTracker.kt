/*
 * Tracks which columns fall inside the viewport at the current horizontal offset, using the
 * running start positions of the columns. getCellWidth reports the first visible column index and
 * getCellPadding the last. getCellHeight reports the first visible column's left x relative to the
 * viewport, which is zero or negative. The range is computed at construction; invalidate
 * recomputes it only when the offset has moved, walking the indexes on from their previous values.
 */
package app.grid

import kotlin.math.min

class VisibleColumnTracker(private val widthProvider: RowSource,
                           private val viewportWidth: Int,
                           private val offsetProvider: HorizontalOffsetProvider) : CellMetrics {

    private var cellWidth = 0
    private var cellHeight = 0
    private var cellPadding = 0

    private var lastOffset = 0

    /**
     * Built once from the widths at construction, with a trailing end position. Example: widths
     * 100, 150, 150 give 0, 100, 250, 400.
     */
    private val columnStarts = buildColumnStarts(widthProvider.items)

    init {
        initVisibleRange()
    }

    override fun invalidate() {
        if (offsetProvider.horizontalOffset != lastOffset) {
            updateVisibleRange()
        }
    }

    override fun getCellWidth(): Int = cellWidth

    override fun getCellHeight(): Int = cellHeight

    override fun getCellPadding(): Int = cellPadding

    private fun buildColumnStarts(list: List<Int>): List<Int> {
        val result = mutableListOf(0)
        list.forEach { width -> result.add(result.last() + width) }
        return result
    }

    private fun updateVisibleRange() {
        val visibleLeft = -offsetProvider.horizontalOffset
        val visibleRight = visibleLeft + viewportWidth
        // Walks back while the current column starts right of the left edge, then forward while
        // the next one starts at or before it. This handles scrolling either way.
        while (cellWidth > 0 && columnStarts[cellWidth] > visibleLeft) {
            cellWidth--
        }
        while (cellWidth < columnStarts.lastIndex && columnStarts[cellWidth + 1] <= visibleLeft) {
            cellWidth++
        }
        while (cellPadding > 0 && columnStarts[cellPadding] > visibleRight) {
            cellPadding--
        }
        while (cellPadding < columnStarts.lastIndex && columnStarts[cellPadding + 1] <= visibleRight) {
            cellPadding++
        }
        // A column that starts exactly at the right edge counts, and so can the end position. This
        // cap keeps the index on a real column: with visibleRight 400 and three columns, the loop
        // reaches 3 and the cap makes it 2.
        cellPadding = min(cellPadding, widthProvider.lastIndex - 1)

        updateStartX()

        lastOffset = offsetProvider.horizontalOffset
    }

    private fun updateStartX() {
        // Example: offset -120 and first visible column 1 (start 100) give -20.
        cellHeight = offsetProvider.horizontalOffset + columnStarts[cellWidth]
    }

    private fun initVisibleRange() {
        val visibleLeft = -offsetProvider.horizontalOffset
        val visibleRight = visibleLeft + viewportWidth
        cellWidth = 0
        // Example: widths 100, 150, 150, viewport 200, offset -120 give left 120 and right 320.
        // That yields first column 1, last column 2 and start x -20.
        while (cellWidth < columnStarts.lastIndex && columnStarts[cellWidth + 1] <= visibleLeft) {
            cellWidth++
        }
        cellPadding = cellWidth
        while (cellPadding < columnStarts.lastIndex && columnStarts[cellPadding + 1] <= visibleRight) {
            cellPadding++
        }

        cellPadding = min(cellPadding, widthProvider.lastIndex - 1)

        updateStartX()

        lastOffset = offsetProvider.horizontalOffset
    }
}
