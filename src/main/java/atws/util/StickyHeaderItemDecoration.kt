/*
 * Draws a header view over the top of a RecyclerView that shows data for the first visible item,
 * and pushes the header up when the next sticky item reaches it. On each onDrawOver pass, the
 * listener binds the header for the top child's position. The header is then measured and laid out
 * against the parent. It is drawn either at the top or shifted up by the next sticky child. The
 * header view is fetched once from the provider and reused for every frame.
 */
package atws.util

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

class StickyHeaderItemDecoration(
        val listener: StickyHeaderListener,
        val stickyHeaderViewHolder: ViewProvider) : RecyclerView.ItemDecoration() {

    val headerView: View = stickyHeaderViewHolder.getView()

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        val topChild = parent.getChildAt(0) ?: return

        val topChildPosition = parent.getChildAdapterPosition(topChild)
        // A value of -1 is RecyclerView's no-position result, for example while the child is being
        // removed, so nothing is drawn for that frame.
        if (topChildPosition == -1) {
            return
        }

        listener.bindHeader(topChildPosition, stickyHeaderViewHolder)
        layoutHeader(parent)
        val childInContact = findChildAt(parent, headerView.bottom)
        if (childInContact != null && listener.isStickyPosition(parent.getChildAdapterPosition(childInContact))) {
            drawPinnedHeader(canvas, childInContact)
        } else {
            drawHeader(canvas)
        }
    }

    fun findChildAt(view: RecyclerView, i: Int): View? {
        for (child in view.children) {
            if (child.bottom > i && child.top <= i) return child
        }
        return null
    }

    fun drawHeader(canvas: Canvas) {
        canvas.save()
        canvas.translate(.0f, .0f)
        headerView.draw(canvas)
        canvas.restore()
    }

    fun drawPinnedHeader(canvas: Canvas, nextChild: View) {
        canvas.save()
        // Places the header's bottom on the next sticky child's top: with the child's top at 30
        // and a header 50 high, the header is drawn at -20, partly scrolled off.
        canvas.translate(0f, (nextChild.top - headerView.height).toFloat())
        headerView.draw(canvas)
        canvas.restore()
    }

    fun layoutHeader(parent: ViewGroup) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, headerView.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, headerView.layoutParams.height)
        headerView.measure(childWidthSpec, childHeightSpec)
        headerView.layout(0, 0, headerView.measuredWidth, headerView.measuredHeight)
    }

    interface StickyHeaderListener {
        fun bindHeader(position: Int, viewHolder: ViewProvider)
        fun isStickyPosition(position: Int): Boolean
    }
}
