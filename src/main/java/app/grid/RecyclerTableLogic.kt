/*
 * Connects a row RecyclerView and an optional header RecyclerView to shared horizontal scroll
 * state. It builds the stretched column widths first, then the scroll state, then the
 * visible-column tracker, since each one takes the one before it. A touch listener shared by both
 * lists stops flings and each row's own scrolling on touch-down, without taking the event. The
 * scroll state's posted refresh redraws every row and the header.
 */
package app.grid

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.recyclertable.TableRowConstraintLayout
import atws.shared.ui.recyclertable.TableRowLayoutManager

class RecyclerTableLogic(private val listView: RecyclerView,
                         private val headerView: RecyclerView?,
                         availableWidth: Int, val columnWidthData: ColumnWidthData,
                         savedInstanceState: Bundle?) {

    /**
     * Returns false, so the touch still goes on to the list's normal handling after the scrolling
     * stops.
     */
    private val touchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN) {
                listView.stopScroll()
                listView.children.forEach {
                    if (it is TableRowConstraintLayout) {
                        it.stopScrolling()
                    }
                }
                headerView?.stopScroll()
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }

    val columnWidths = ColumnWidthLayout(columnWidthData, availableWidth)
    val offsetState: HorizontalScrollState
    val offsetTracker: VisibleColumnTracker

    init {
        listView.addOnItemTouchListener(touchListener)
        headerView?.addOnItemTouchListener(touchListener)
        // offsetState must exist before offsetTracker, because the tracker reads the offset in its
        // constructor.
        offsetState = HorizontalScrollState(columnWidths, savedInstanceState, availableWidth) { refreshRows() }
        offsetTracker = VisibleColumnTracker(columnWidths, availableWidth, offsetState)
    }

    private fun refreshRows() {
        listView.children.forEach { view: View ->
            if (view is TableRowConstraintLayout) {
                view.refresh()
            }
        }
        // The header's layout manager must be a TableRowLayoutManager, or this cast throws.
        headerView?.let { it: RecyclerView ->
            (it.layoutManager as TableRowLayoutManager).refresh()
        }
    }

    fun saveState(outState: Bundle?) {
        outState?.let(offsetState::saveState)
    }

    fun requestLayoutAll() {
        listView.requestLayout()
        headerView?.requestLayout()
    }

    /**
     * Zeroes the offset, schedules the row refresh, recomputes the visible range (only when the
     * offset actually moved) and relayouts both lists.
     */
    fun resetOffset() {
        offsetState.horizontalOffset = 0
        offsetState.reset()
        offsetTracker.invalidate()
        requestLayoutAll()
    }

    /**
     * Skips the relayout when the scale is unchanged.
     */
    fun updateScale(scale: Int) {
        if (columnWidths.visibleCount != scale) {
            columnWidths.scale = scale
            requestLayoutAll()
        }
    }
}
