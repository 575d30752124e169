/*
 * Gives each RecyclerView item top, bottom, start and end spacing from an OffsetProvider, mapping
 * start and end to screen sides by layout direction. When given an AdapterHolder, it
 * re-invalidates decorations on adapter changes through DecorationInvalidationObserver.
 */
package app.decor

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.shared.util.BaseUIUtil

/**
 * Applies per-position offsets, swapping start and end offsets in RTL layouts.
 */
internal class SpacingDecoration(private val listener: OffsetProvider, adapterHolder: AdapterHolder?) : RecyclerView.ItemDecoration() {

    /**
     * Read once at construction, so a later direction change is not picked up by this instance.
     */
    val isRtl = BaseUIUtil.isRtlLayout()

    init {
        if (adapterHolder != null) {
            val recyclerView = adapterHolder.recyclerView
            val dataObserver = DecorationInvalidationObserver(recyclerView)
            adapterHolder.adapter.registerAdapterDataObserver(dataObserver)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val holder = view.layoutParams as RecyclerView.LayoutParams
        val position = holder.bindingAdapterPosition
        // Items without a bound position keep the rectangle as it was passed in.
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        // All four sides are written, so no earlier value carries over.
        outRect.top = listener.getTopOffset(position)
        outRect.bottom = listener.getBottomOffset(position)

        if (isRtl) {
            outRect.right =  listener.getStartOffset(position)
            outRect.left = listener.getEndOffset(position)
        } else {
            outRect.left =  listener.getStartOffset(position)
            outRect.right = listener.getEndOffset(position)
        }
    }

    /**
     * Each side defaults to 0, so an implementer overrides only the sides it needs.
     */
    interface OffsetProvider {
        fun getStartOffset(position: Int): Int {
            return 0
        }

        fun getEndOffset(position: Int): Int {
            return 0
        }

        fun getTopOffset(position: Int): Int {
            return 0
        }

        fun getBottomOffset(position: Int): Int {
            return 0
        }
    }
}
