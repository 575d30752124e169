package atws.shared.ui.recyclertable

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.recyclerview.widget.RecyclerView
import atws.shared.util.BaseUIUtil
import app.grid.RecyclerTableLogic
import app.grid.RowSource

class TableRowLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableLogic
) : RecyclerView.LayoutManager() {

    private val isRtl = BaseUIUtil.isRtlLayout()
    private val horizontalOffsetProvider = recyclerTableFragmentLogic.offsetState
    private val windowProvider = recyclerTableFragmentLogic.offsetTracker
    private val columnWidthProvider: RowSource = recyclerTableFragmentLogic.columnWidths
    private var recycler: RecyclerView.Recycler? = null

    private fun layoutVisibleColumns(recycler: RecyclerView.Recycler) {
        // The recycler is kept so refresh can run this layout again outside a layout pass.
        this.recycler = recycler
        // Nothing is laid out unless the item count equals lastIndex.
        if (itemCount != columnWidthProvider.lastIndex) return

        // visibleCount is the number of fixed columns, laid out separately; 0 means every column
        // in the window scrolls.
        val fixedColumnsRightEdge = columnWidthProvider.visibleCount
        detachAndScrapAttachedViews(recycler) // Start with a clean slate every layout/scroll.
        var offset = 0

        // Layout scrollable columns.
        for (indexInDataList in windowProvider.cellWidth..windowProvider.cellPadding) {
            val columnWidth = columnWidthProvider.rowAt(indexInDataList)
            // Fixed columns in the window are skipped, but their width still advances the offset,
            // so later columns keep their places. With widths 100 and 80 and visibleCount 1,
            // column 1 starts at 100.
            if (fixedColumnsRightEdge == 0 || indexInDataList >= fixedColumnsRightEdge) {
                layoutColumn(indexInDataList, recycler, offset, columnWidth, true)
            }
            offset += columnWidth
        }

        // Layout fixed columns.
        layoutAllColumns(recycler)

        // Copy the scrap list first, since recycling a view removes it from that list.
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
    }

    /** Gets the view for [indexInDataList] from [recycler] and lays it out [width] wide at [offset]; when [isFrozen] is set,
     * the window provider's offset is added as well. */
    private fun layoutColumn(indexInDataList: Int, recycler: RecyclerView.Recycler, offset: Int, width: Int, isFrozen: Boolean) {
        val view = recycler.getViewForPosition(indexInDataList)

        // Only columns laid out with the flag set get the window provider's offset, negated for
        // RTL.
        val leftFrozenPadding = if (isFrozen) if (isRtl) -windowProvider.cellHeight else windowProvider.cellHeight else 0

        val indexRight: Int
        val indexLeft: Int
        if (isRtl) {
            // In RTL the offset counts from the right edge. With width 1000, offset 100, column
            // width 80 and no padding, the column spans 820 to 900.
            indexRight = this.width - offset + leftFrozenPadding
            indexLeft = indexRight - width
        } else {
            indexLeft = offset + leftFrozenPadding
            indexRight = indexLeft + width
        }

        val indexTop = paddingTop
        // Here height is still the layout manager's height; the local below is declared later.
        val indexBottom = indexTop + height - paddingTop - paddingBottom

        addView(view)
        val layoutParams = view.layoutParams
        val height = this.height - paddingTop - paddingBottom

        // Layout params are set only when the size changes, since assigning them requests a new
        // layout.
        if (layoutParams.width != width || layoutParams.height != height) {
            layoutParams.width = width
            layoutParams.height = height
            view.layoutParams = layoutParams
        }

        measureChild(view, 0, 0)
        layoutDecorated(view, indexLeft, indexTop, indexRight, indexBottom)
    }

    /** Lays out the first [RowSource.visibleCount] columns from the start, without the window provider's offset. */
    private fun layoutAllColumns(recycler: RecyclerView.Recycler) {
        var offset = 0

        // Fixed columns are added after the scrollable ones, so they are drawn over them.
        repeat(columnWidthProvider.visibleCount) { indexInDataList ->
            val columnWidth = columnWidthProvider.rowAt(indexInDataList)
            layoutColumn(indexInDataList, recycler, offset, columnWidth, false)
            offset += columnWidth
        }
    }

    override fun canScrollHorizontally() = true

    /** Lays the columns out again with the last recycler, if there is one. */
    fun refresh() {
        recycler?.let(::layoutVisibleColumns)
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        layoutVisibleColumns(recycler)
    }

    /** See [RecyclerView.LayoutManager.scrollHorizontallyBy]. The distance is computed by [RecyclerTableBinder.computeScrollDelta]. */
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // No child views are moved here; only the shared offset state changes.
        return RecyclerTableBinder.computeScrollDelta(childCount, dx, isRtl, horizontalOffsetProvider, columnWidthProvider, windowProvider)
    }
}
