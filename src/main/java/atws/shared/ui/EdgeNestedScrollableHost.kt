package atws.shared.ui

import android.content.Context

/**
 * Nested scrollable host that always reports it can scroll for direction 0
 * and otherwise defers to [NestedScrollableHost]
 */
class EdgeNestedScrollableHost(context: Context) : NestedScrollableHost(context) {

    /**
     * For direction 0, distance is ignored and scrolling is always allowed.
     */
    override fun canScrollInDirection(direction: Int, distance: Float): Boolean {
        return if (direction == 0) true else super.canScrollInDirection(direction, distance)
    }
}
