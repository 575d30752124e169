package utils

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * This SmoothScroller centers the selected item in the view without changing the default method of the selection itself.
 */
class CenteringSmoothScroller(context: Context) : LinearSmoothScroller(context) {

    /**
     * Moves the scroll target back by half the item's length, so the item stops centred instead of
     * at the edge.
     */
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
        val dt = super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
        // For a 100 px item and dt 40, the result is 40 - 50 = -10. A dt of 0 takes the else
        // branch and gives +50.
        return if (dt > 0) dt - (viewEnd - viewStart) / 2 else dt + (viewEnd - viewStart) / 2
    }
}
