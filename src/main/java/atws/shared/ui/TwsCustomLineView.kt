/*
 * Draws one straight line between two points given as percentages of the view's width and height,
 * read from XML attributes. Construction reads the color, stroke width, four percentages and a
 * mirroring flag into the paint and fields. onSizeChanged turns the percentages into pixel
 * coordinates and rebuilds the path, and onDraw only strokes that cached path. With the defaults,
 * the line runs from bottom-left (0%, 100%) to top-right (100%, 0%).
 */
package atws.shared.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.resources.ColorIds
import app.resources.StyleableAttrs
import atws.shared.util.BaseUIUtil
import kotlin.math.max
import kotlin.properties.Delegates

class TwsCustomLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * notNull delegates are set by applyAttributes during init; reading one before it is set
     * throws.
     */
    private var m_point1WidthPercent by Delegates.notNull<Float>()
    private var m_point1HeightPercent by Delegates.notNull<Float>()
    private var m_point2WidthPercent by Delegates.notNull<Float>()
    private var m_point2HeightPercent by Delegates.notNull<Float>()
    private var m_isAutoMirrored by Delegates.notNull<Boolean>()

    private val paint = Paint()
    private val path = Path()

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {

        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        val attributes: TypedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.TwsCustomLineView)
        try {
            val lineColor = attributes.getColor(
                StyleableAttrs.TwsCustomLineView_line_color,
                BaseUIUtil.getThemeColor(context, ColorIds.defaultLineColor)
            )

            // Default width is 1dp, converted to pixels.
            val lineWidth = attributes.getDimension(
                StyleableAttrs.TwsCustomLineView_line_width,
                BaseUIUtil.dpToPx(1).toFloat()
            )

            m_point1WidthPercent = attributes.getFloat(
                StyleableAttrs.TwsCustomLineView_line_point_1_width_percent,
                0f
            )

            m_point1HeightPercent = attributes.getFloat(
                StyleableAttrs.TwsCustomLineView_line_point_1_height_percent,
                100f
            )

            m_point2WidthPercent = attributes.getFloat(
                StyleableAttrs.TwsCustomLineView_line_point_2_width_percent,
                100f
            )

            m_point2HeightPercent = attributes.getFloat(
                StyleableAttrs.TwsCustomLineView_line_point_2_height_percent,
                0f
            )

            m_isAutoMirrored = attributes.getBoolean(
                StyleableAttrs.TwsCustomLineView_line_auto_mirrored,
                false
            )

            paint.apply {
                color = lineColor
                strokeWidth = lineWidth
                style = Paint.Style.STROKE
            }

        } finally {
            attributes.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for at least 24dp or the suggested minimum. resolveSize lets an EXACTLY spec win
        // and caps the size at an AT_MOST limit.
        val desiredWidth = max(BaseUIUtil.dpToPx(24), suggestedMinimumWidth)
        val desiredHeight = max(BaseUIUtil.dpToPx(24), suggestedMinimumHeight)

        setMeasuredDimension(View.resolveSize(desiredWidth, widthMeasureSpec), View.resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // Percentages are clamped to 0..100 before scaling; with width 200, a value of 150 becomes
        // 100, so x is 200.
        var x1 = (width * m_point1WidthPercent.coerceIn(0f, 100f)) / 100
        val y1 = (height * m_point1HeightPercent.coerceIn(0f, 100f)) / 100
        var x2 = (width * m_point2WidthPercent.coerceIn(0f, 100f)) / 100
        val y2 = (height * m_point2HeightPercent.coerceIn(0f, 100f)) / 100

        // For calculating path logic to be correct, we invert the x value of both points
        if (BaseUIUtil.isRtlLayout() && m_isAutoMirrored) {
            x1 = width - x1
            x2 = width - x2
        }

        // The path is rebuilt only here, on a size change; reset drops the segment from the
        // previous size.
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
    }
}
