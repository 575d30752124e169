/*
 * Draws a shadow strip over a horizontally scrolled table at the trailing edge of its first
 * visibleCount columns, in both layout directions. It reads the same width layout and scroll state
 * objects that RecyclerTableLogic changes, so each draw sees current values. The strip spans from
 * the top to the bottom of the first child row. Its gradient fades from the theme shadow color at
 * the columns' edge to transparent.
 */
package app.grid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.DimenRes
import atws.shared.util.BaseUIUtil
import resources.ResourceUtils

class ColumnShadowDecoration(recyclerTableFragmentLogic: RecyclerTableLogic, context: Context) : RecyclerView.ItemDecoration() {

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowColor = BaseUIUtil.getThemeColor(context, ColorIds.columnShadow)

    /**
     * Shared with RecyclerTableLogic rather than copied, so scale and offset changes show up on
     * the next draw without rebuilding the decoration.
     */
    private val offsetProvider = recyclerTableFragmentLogic.offsetState
    private val widthProvider = recyclerTableFragmentLogic.columnWidths
    private val isRtl = BaseUIUtil.isRtlLayout()

    companion object {
        // SHADOW_WIDTH is the scroll distance that must be passed before the shadow shows;
        // SHADOW_MARGIN is the width of the strip that is drawn.
        private val SHADOW_WIDTH = 3 * BaseUIUtil.getScaleFactor()
        private val SHADOW_MARGIN = ResourceUtils.getDimension(DimenRes.columnShadowWidth)
    }

    override fun onDrawOver(canvas: Canvas, recyclerView: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, recyclerView, state)

        // lastIndex is the column count and visibleCount is the scale. When the scale covers every
        // column, nothing scrolls under them and no shadow is drawn.
        if (widthProvider.lastIndex == widthProvider.visibleCount) {
            return
        }

        // Offsets are zero or negative. With SHADOW_WIDTH 3, an offset of -2 draws nothing and an
        // offset of -3 draws the shadow.
        if (offsetProvider.horizontalOffset > -SHADOW_WIDTH) {
            return
        }

        // With no rows there is nothing to shade. The first row's bottom sets the strip height.
        val firstChild = recyclerView.getChildAt(0) ?: return

        val columnsWidthList = widthProvider.items
        val count = widthProvider.visibleCount
        var visibleWidth = 0
        // Requires visibleCount to be no larger than the number of widths, or indexing fails.
        for (i in 0 until count) {
            visibleWidth += columnsWidthList[i]
        }

        val leftEnd: Float
        val rightEnd: Float
        val layoutParams = recyclerView.layoutParams
        val margin = if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin
        } else {
            0
        }
        // Example, left to right: left 0, margin 0, widths 120 and 80 with scale 2 give
        // visibleWidth 200, rightEnd 200 and leftEnd 200 + SHADOW_MARGIN. In both directions
        // rightEnd ends up as the smaller x.
        if (isRtl) {
            leftEnd = (recyclerView.right - margin).toFloat() - visibleWidth
            rightEnd = leftEnd - SHADOW_MARGIN
        } else {
            rightEnd = (recyclerView.left - margin).toFloat() + visibleWidth
            leftEnd = rightEnd + SHADOW_MARGIN
        }
        val bottom = firstChild.bottom.toFloat()

        // The gradient runs from the frozen columns' edge towards the scrolled content
        val gradientStart: Float
        val gradientEnd: Float
        if (isRtl) {
            gradientStart = leftEnd
            gradientEnd = rightEnd
        } else {
            gradientStart = rightEnd
            gradientEnd = leftEnd
        }
        // The gradient is horizontal, so y only has to be equal at both ends.
        val gradientY = (0f - bottom) / 2
        shadowPaint.shader = LinearGradient(gradientStart, gradientY, gradientEnd, gradientY, shadowColor, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        // rightEnd is always the smaller x here, so it serves as the rectangle's left edge.
        canvas.drawRect(rightEnd, 0f, leftEnd, bottom, shadowPaint)
    }

}
