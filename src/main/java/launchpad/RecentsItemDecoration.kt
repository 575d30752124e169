package launchpad

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import resources.StringResources

/**
 * Spacing of the horizontal list of recent contracts in the trade launchpad: a gap between the
 * cards, and one before the first and after the last so the row lines up with the sheet's edges.
 */
class RecentsItemDecoration : RecyclerView.ItemDecoration() {
    private val gap = StringResources.getDimension(R.dimen.general_gap)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val last = position == state.itemCount - 1
        val start = gap
        val end = if (last) gap else 0
        // The start side is the right side in right-to-left layouts.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.set(end, 0, start, 0)
        } else {
            outRect.set(start, 0, end, 0)
        }
    }
}
