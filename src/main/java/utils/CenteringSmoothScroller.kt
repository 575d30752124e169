package utils

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * This SmoothScroller centers the selected item in the view without changing the default method of the selection itself.
 */
class CenteringSmoothScroller(context: Context) : LinearSmoothScroller(context) {

    /**
     * Returns the distance that moves the item's centre onto the box's centre, so the item stops
     * centred instead of at the edge.
     */
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
        (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
}
