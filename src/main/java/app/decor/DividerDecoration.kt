/*
 * Draws a divider below each RecyclerView item whose position a DividerProvider selects. It
 * reserves the divider's height as the item's bottom offset and indents the divider by the
 * provider's start and end insets. Given an AdapterHolder, it also registers a
 * DecorationInvalidationObserver so offsets are recomputed when items shift.
 */
package app.decor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import atws.shared.util.BaseUIUtil

internal class DividerDecoration(private val listener: DividerProvider,
                                 context: Context,
                                 adapterHolder: AdapterHolder? = null) : RecyclerView.ItemDecoration() {

    /**
     * Its intrinsic height sets both the reserved offset and the drawn thickness.
     */
    private val divider: Drawable = AppCompatResources.getDrawable(context, ResourceIds.divider)!!

    private val bounds = Rect()
    private val isRtl: Boolean = BaseUIUtil.isRtlLayout()

    init {
        if (adapterHolder != null) {
            val recyclerView = adapterHolder.recyclerView
            val dataObserver = DecorationInvalidationObserver(recyclerView)
            adapterHolder.adapter.registerAdapterDataObserver(dataObserver)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        if (listener.hasDividerAt(position)) {
            // Only the bottom grows, so the divider is drawn inside this gap below the item.
            outRect.set(0, 0, 0, this.divider.intrinsicHeight)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Saved and restored so the clip set below does not affect later drawing.
        canvas.save()

        val left: Int
        val right: Int

        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(left, parent.paddingTop, right, parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (index in 0 until childCount) {
            val view = parent.getChildAt(index)
            val holder = view.layoutParams as RecyclerView.LayoutParams
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) continue

            if (listener.hasDividerAt(position)) {
                parent.getDecoratedBoundsWithMargins(view, bounds)

                // Adding translationY keeps the divider with an animating item. Example:
                // bounds.bottom 200, translationY 10.4 and height 2 give bottom 210 and top 208.
                val bottom: Int = bounds.bottom + Math.round(view.translationY)
                val top: Int = bottom - divider.intrinsicHeight


                // Start is the right side in RTL, so the insets swap. Example with width 1080, no
                // padding, start inset 48 and end inset 16: in LTR the divider runs from 48 to
                // 1064, and in RTL from 16 to 1032.
                if (isRtl) {
                    divider.setBounds(left + listener.getEndInset(position), top, right - listener.getStartInset(position), bottom)
                } else {
                    divider.setBounds(left + listener.getStartInset(position), top, right - listener.getEndInset(position), bottom)
                }
                divider.draw(canvas)
            }
        }

        canvas.restore()
    }

    interface DividerProvider  {
        fun hasDividerAt(position: Int): Boolean

        fun getStartInset(position: Int): Int
        fun getEndInset(position: Int): Int
    }
}
