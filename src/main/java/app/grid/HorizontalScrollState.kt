/*
 * Holds the table's horizontal scroll offset, which stays zero or negative, and the table width.
 * Both are restored from a saved Bundle when present and written back by saveState. reset
 * coalesces refresh requests into a single posted run of onScrolled.
 */
package app.grid

import android.os.Bundle
import atws.shared.app.BaseTwsPlatform
import kotlin.math.max
import kotlin.math.min

class HorizontalScrollState(widthProvider: RowSource, savedInstanceState: Bundle?, availableWidth: Int,
                            private val onScrolled: Runnable) : HorizontalScrollable {

    private var scrollPending = false
    private var horizontalOffset: Int = 0
    private var tableWidth: Int = 0

    init {
        val initialOffset: Int
        val initialWidth: Int
        // Both keys must be present to restore; otherwise the offset starts at 0 and the width at
        // the available width.
        if (savedInstanceState != null && savedInstanceState.containsKey(TABLE_HORIZONTAL_OFFSET) && savedInstanceState.containsKey(TABLE_WIDTH)) {
            initialOffset = savedInstanceState.getInt(TABLE_HORIZONTAL_OFFSET)
            initialWidth = savedInstanceState.getInt(TABLE_WIDTH)
        } else {
            initialOffset = 0
            initialWidth = availableWidth
        }

        val extraWidth = max(0, widthProvider.scrollOffset - availableWidth)
        // Clamps the offset to the range from -extraWidth to 0. Example: total width 600 and
        // available 400 give extra 200, so a saved -350 becomes -200 and a saved 30 becomes 0.
        horizontalOffset = min(initialOffset.coerceAtLeast(-extraWidth), 0)
        tableWidth = initialWidth
    }

    override fun getHorizontalOffset(): Int = horizontalOffset

    override fun setHorizontalOffset(offset: Int) {
        // Stored as given, with no clamping; callers keep it within that same range.
        horizontalOffset = offset
    }

    override fun reset() {
        // Further calls before the posted task runs are ignored, so a burst of resets triggers
        // onScrolled once.
        if (scrollPending)
            return
        scrollPending = true
        BaseTwsPlatform.post {
            scrollPending = false
            onScrolled.run()
        }
    }

    fun saveState(outState: Bundle) {
        outState.putInt(TABLE_HORIZONTAL_OFFSET, horizontalOffset)
        outState.putInt(TABLE_WIDTH, tableWidth)
    }

    companion object {
        private const val TABLE_HORIZONTAL_OFFSET = "TABLE_HORIZONTAL_OFFSET"
        private const val TABLE_WIDTH = "TABLE_WIDTH"
    }
}
