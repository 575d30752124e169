/*
 * Sets up the RecyclerViews of a recycler table and computes horizontal scroll steps for them.
 * bindTable gives a row list a TableRowLayoutManager, a shared view pool and a column shadow
 * decoration. bindFullScreen gives a single-item adapter a FullScreenTableRowLayoutManager, with
 * the shadow decoration only on request. computeScrollDelta, called from
 * TableRowLayoutManager.scrollHorizontallyBy, writes the new offset into the HorizontalScrollable
 * and bounds it by RowSource values. When the offset changes, it resets that holder and
 * invalidates the CellMetrics.
 */
package atws.shared.ui.recyclertable

import androidx.recyclerview.widget.RecyclerView
import app.grid.CellMetrics
import app.grid.ColumnShadowDecoration
import app.grid.HorizontalScrollable
import app.grid.RecyclerTableLogic
import app.grid.RowSource
import app.table.SingleItemAdapter

abstract class RecyclerTableBinder {

    companion object {
        /**
         * Moves the horizontal offset by [dx] (mirrored for RTL), keeping it within the scrollable range, and returns
         * the distance actually scrolled. Returns 0 when there are no children or [dx] is 0.
         */
        fun computeScrollDelta(
            childCount: Int,
            dx: Int,
            isRtl: Boolean,
            tableHorizontalOffsetProvider: HorizontalScrollable,
            columnWidthProvider: RowSource,
            tableLayoutHorizontalWindowProvider: CellMetrics
        ): Int {
            if (childCount == 0 || dx == 0) return 0
            // In RTL a positive dx moves the content the other way, so the sign is flipped once
            // here and flipped back on return.
            val delta = if (isRtl) -dx else dx
            val previousOffset = tableHorizontalOffsetProvider.horizontalOffset
            // The offset stays in [minOffset, 0]. For example, scrollOffset 500 and firstIndex 100
            // give -400. If scrollOffset is at most firstIndex, minOffset is 0 and nothing can
            // scroll.
            val minOffset = -maxOf(columnWidthProvider.scrollOffset, columnWidthProvider.firstIndex) + columnWidthProvider.firstIndex
            // With offset -50, delta 30 gives -80. A delta of 400 gives -450, which is clamped to
            // -400.
            tableHorizontalOffsetProvider.horizontalOffset = (tableHorizontalOffsetProvider.horizontalOffset - delta).coerceIn(minOffset, 0)
            // Reset and invalidate run only on a real change, so a clamped scroll at either bound
            // does no extra work.
            if (previousOffset != tableHorizontalOffsetProvider.horizontalOffset) {
                tableHorizontalOffsetProvider.reset()
                tableLayoutHorizontalWindowProvider.invalidate()
            }
            // The amount consumed is the real change, not dx. From -50 to -80 it is 30, or -30 in
            // RTL, so RecyclerView sees any unconsumed remainder.
            return if (isRtl) -(previousOffset - tableHorizontalOffsetProvider.horizontalOffset) else previousOffset - tableHorizontalOffsetProvider.horizontalOffset
        }

        fun bindFullScreen(
            recyclerView: RecyclerView,
            fullScreenRowAdapter: SingleItemAdapter<*, *>,
            recyclerTableFragmentLogic: RecyclerTableLogic,
            withDecoration: Boolean = false
        ) {
            recyclerView.layoutManager = FullScreenTableRowLayoutManager(recyclerTableFragmentLogic, recyclerView.context)
            recyclerView.adapter = fullScreenRowAdapter
            // A null item animator turns off the default add, remove and change animations for the
            // row.
            recyclerView.itemAnimator = null
            if (withDecoration) recyclerView.addItemDecoration(ColumnShadowDecoration(recyclerTableFragmentLogic, recyclerView.context))
        }

        fun bindTable(
            recyclerView: RecyclerView,
            listAdapter: RecyclerView.Adapter<*>,
            recyclerTableFragmentLogic: RecyclerTableLogic,
            sharedViewPool: RecyclerView.RecycledViewPool
        ) {
            recyclerView.layoutManager = TableRowLayoutManager(recyclerTableFragmentLogic)
            recyclerView.adapter = listAdapter
            recyclerView.itemAnimator = null
            recyclerView.setRecycledViewPool(sharedViewPool)
            // setHasFixedSize(true) tells RecyclerView that adapter changes do not change the
            // list's own size.
            recyclerView.setHasFixedSize(true)
            recyclerView.addItemDecoration(ColumnShadowDecoration(recyclerTableFragmentLogic, recyclerView.context))
            recyclerView.setItemViewCacheSize(20)
        }
    }
}
