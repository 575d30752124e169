/*
 * Turns RecyclerView scroll events into onScrollSettled calls, holding them back during fast
 * flings. While the list is settling, one event moving more than 5 dp starts a block. The block
 * ends with a single notification when a settling event moves 5 dp or less, or when the state
 * returns to idle. In every other scroll state, each onScrolled call notifies at once.
 */
package viewport

import androidx.recyclerview.widget.RecyclerView
import atws.shared.util.BaseUIUtil
import app.logging.Logger
import utils.PrefixedLogger
import kotlin.math.abs

class ViewPortScrollListener(
    private val listener: ScrollSettledListener,
    parentLogger: Logger
) : RecyclerView.OnScrollListener() {

    interface ScrollSettledListener {
        fun onScrollSettled()
    }

    private var scrollState   = RecyclerView.SCROLL_STATE_IDLE
    /**
     * True while a fast fling is suppressing notifications; every path that notifies also clears
     * it.
     */
    private var flingBlocked  = false
    private val logger        = PrefixedLogger(parentLogger, "ViewPortTrackerOnScrollListener")

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        scrollState = newState
        if (flingBlocked && newState == RecyclerView.SCROLL_STATE_IDLE) {
            flingBlocked  = false
            if (logger.isDebugEnabled()) logger.log(".onScrollStateChanged SCROLL_STATE_IDLE -> fling finished")
            listener.onScrollSettled()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when {
            scrollState == RecyclerView.SCROLL_STATE_SETTLING -> {
                // Only vertical movement counts. A settling event of 5 dp or less with no block
                // active sends nothing at all.
                if (BaseUIUtil.pxToDp(abs(dy)) > 5) {
                    if (!flingBlocked) {
                        if (logger.isDebugEnabled()) logger.log(".onScrolled SCROLL_STATE_SETTLING -> high speed fling blocking started")
                        flingBlocked  = true
                    }
                }
                else if (flingBlocked) {
                    if (logger.isDebugEnabled()) logger.log(".onScrolled SCROLL_STATE_SETTLING -> high speed fling blocking stopped due to fling slowing down")
                    listener.onScrollSettled()
                    flingBlocked  = false
                }
            }

            else                                -> {
                // Dragging or idle scrolling always notifies, and drops any leftover block.
                flingBlocked  = false
                listener.onScrollSettled()
            }
        }
    }
}
