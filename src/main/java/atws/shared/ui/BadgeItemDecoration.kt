/*
 * Draws one shared badge view next to or inside the RecyclerView rows whose adapter position
 * passes shouldDecorate. The badge layout is picked by placement, inflated lazily once, and
 * measured again each time it is used. getItemOffsets reserves horizontal room only for OUTSIDE
 * badges, on the right in left-to-right layouts and on the left in right-to-left ones. onDraw
 * walks the attached children, places the badge using the same direction, margin and padding
 * rules, and draws it through a translated canvas.
 */
package atws.shared.ui

import resources.StringResources
import app.resources.DimenRes
import app.resources.LayoutIds
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import atws.shared.util.BaseUIUtil

/**
 * ItemDecoration that draws a badge for items that match the given predicate.
 */
class BadgeItemDecoration(
    private val context: Context,
    private val placement: BadgePlacement = BadgePlacement.OUTSIDE,
    private val shouldDecorate: (Int) -> Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * Inflated with no parent and never attached, so one instance serves every decorated row and
     * must be measured and laid out by hand before drawing.
     */
    private val badgeView: View by lazy { createBadgeView() }

    private fun createBadgeView(): View =
        LayoutInflater.from(context).inflate(getLayoutResId(), null, false)

    @LayoutRes
    private fun getLayoutResId(): Int = when (placement) {
        BadgePlacement.OUTSIDE -> LayoutIds.bullet_item_decoration
        BadgePlacement.INSIDE -> LayoutIds.circled_text_badge
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // INSIDE badges overlap the row's own bounds, so no extra space is reserved for them.
        if (placement == BadgePlacement.INSIDE) return
        val position = parent.getChildAdapterPosition(view)
        // Children without an adapter position get no offset and are never passed to the
        // predicate.
        if (position == RecyclerView.NO_POSITION) return
        if (shouldDecorate(position)) {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // UNSPECIFIED specs let the badge take its own wrap-content size.
            badgeView.measure(widthSpec, heightSpec)
            // Only matching items reserve space, taken on the side where the badge is drawn.
            if (BaseUIUtil.isRtlLayout()) {
                outRect.left = badgeView.measuredWidth
            } else {
                outRect.right = badgeView.measuredWidth
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            if (shouldDecorate(position)) {
                drawBadge(c, child)
            }
        }
    }

    private fun drawBadge(canvas: Canvas, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        badgeView.measure(widthSpec, heightSpec)
        // The badge is laid out at the origin because it draws within its own bounds; its real
        // position comes from the canvas translation below.
        badgeView.layout(0, 0, badgeView.measuredWidth, badgeView.measuredHeight)

        val lp = view.layoutParams as RecyclerView.LayoutParams
        val padding = StringResources.getDimension(DimenRes.badge_padding)

        // With view.right 300, rightMargin 8, padding 4 and a badge 20 wide in a left-to-right
        // layout, OUTSIDE gives x = 312, just past the row, and INSIDE gives x = 268, so the badge
        // ends 12 inside the row's right edge.
        val x = when (placement) {
            BadgePlacement.OUTSIDE -> {
                if (BaseUIUtil.isRtlLayout()) {
                    view.left - lp.leftMargin - badgeView.measuredWidth - padding.toFloat()
                } else {
                    view.right + lp.rightMargin + padding.toFloat()
                }
            }

            BadgePlacement.INSIDE -> {
                if (BaseUIUtil.isRtlLayout()) {
                    view.left + lp.leftMargin + padding.toFloat()
                } else {
                    view.right - lp.rightMargin - padding - badgeView.measuredWidth.toFloat()
                }
            }
        }
        // Centers the badge vertically on the row using integer division: top 100, height 60 and a
        // badge 20 high give y = 120.
        val y = (view.top + (view.height - badgeView.measuredHeight) / 2).toFloat()

        // Saving and restoring to the saved count keeps the translation from reaching later
        // drawing on this canvas, even if draw throws.
        val saveCount = canvas.save()
        canvas.translate(x, y)
        try {
            badgeView.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }
}
