package atws.shared.ui.recyclertable

import android.content.Context
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.recyclerview.widget.RecyclerView
import app.grid.RecyclerTableLogic
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScreenMetrics

/**
 * Layout manager of a table row that shows one item across the whole visible width instead of
 * columns. The item stays in place while the table scrolls sideways; a sideways swipe on it moves
 * the table's shared horizontal offset, as a swipe on any column row does.
 */
class FullScreenTableRowLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableLogic,
    private val context: Context
) : RecyclerView.LayoutManager() {

    private val isRtl = BaseUIUtil.isRtlLayout()
    private val horizontalOffsetProvider = recyclerTableFragmentLogic.offsetState
    private val windowProvider = recyclerTableFragmentLogic.offsetTracker
    private val columnWidthProvider = recyclerTableFragmentLogic.columnWidths

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    override fun canScrollHorizontally() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        // The row spans the visible part of the table: the row's own width once it has one,
        // otherwise the screen width.
        val rowWidth = if (width > 0) width else ScreenMetrics.getWidth(context)
        val itemWidth = rowWidth - paddingLeft - paddingRight
        val itemHeight = height - paddingTop - paddingBottom
        var top = paddingTop
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            val layoutParams = view.layoutParams
            // Reassigning the params requests a new layout, so it is done only when the width
            // changes.
            if (layoutParams.width != itemWidth) {
                layoutParams.width = itemWidth
                view.layoutParams = layoutParams
            }
            measureChildWithMargins(view, 0, 0)
            val viewHeight = if (state.itemCount == 1 && itemHeight > 0) itemHeight else getDecoratedMeasuredHeight(view)
            layoutDecorated(view, paddingLeft, top, paddingLeft + itemWidth, top + viewHeight)
            top += viewHeight
        }
        // Views left in the scrap are no longer shown.
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
    }

    /** See [RecyclerView.LayoutManager.scrollHorizontallyBy]: only the table's shared offset moves. */
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        return RecyclerTableBinder.computeScrollDelta(childCount, dx, isRtl, horizontalOffsetProvider, columnWidthProvider, windowProvider)
    }
}
