package atws.shared.activity.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import resources.AttrIds
import app.resources.StyleableAttrs

import atws.shared.util.BaseUIUtil

/**
 * A custom view that draws a solid line and a dotted line with specific ratios and styles.
 * Adjust the attributes through the `SolidAndDottedLine_*` set of styleable attributes.
 */
class SolidAndDottedLineView : View {
    /**
     * These defaults and the -1 values below remain only when no attribute set is supplied.
     */
    var m_solidColor = -0xff0100
    var m_dottedColor = -0xff0100

    /**
     * Width of the solid line
     */
    var m_solidWidth = -1f

    /**
     * Diameter of the dots in the dotted line
     */
    var m_dottedDiameter = -1f
    val m_paint = Paint()
    /**
     * Fraction of the view height taken by the solid segment. It defaults to 0.4 from attributes.
     */
    var m_ratio = -1.0
    val m_path = Path()

    /**
     * @see [View] for parameter documentation
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        readAttributes(context, attributeSet)
    }

    fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        if (attributeSet != null) {
            val ta = context.obtainStyledAttributes(attributeSet, StyleableAttrs.SolidAndDottedLine_Attrs)
            m_dottedColor = ta.getColor(
                StyleableAttrs.SolidAndDottedLine_DottedColor,
                BaseUIUtil.getThemeColor(context, AttrIds.atws_color_gray_900)
            )
            m_solidColor = ta.getColor(
                StyleableAttrs.SolidAndDottedLine_SolidColor,
                BaseUIUtil.getThemeColor(context, android.R.attr.textColorPrimary)
            )
            m_solidWidth = ta.getDimension(StyleableAttrs.SolidAndDottedLine_SolidWidth, BaseUIUtil.dpToPx(1).toFloat())
            m_dottedDiameter = ta.getDimension(StyleableAttrs.SolidAndDottedLine_DottedDiameter, BaseUIUtil.dpToPx(3).toFloat())
            m_ratio = ta.getFloat(StyleableAttrs.SolidAndDottedLine_Ratio, 0.4f).toDouble()
            ta.recycle()
        }
        // Round caps keep the ends of the solid stroke rounded.
        m_paint.strokeCap = Paint.Cap.ROUND
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //force width to be an even number
        //otherwise center of dp will be on .5 position and dp will be drawn partially
        val width = if(getWidth()%2 == 1) getWidth()-1 else getWidth()

        // Example: height 100, ratio 0.4 gives a solid segment ending at y = 40.
        val solidLineEndY = ((getHeight().toDouble()) * m_ratio).toFloat()

        // draw solid line
        m_paint.style = Paint.Style.STROKE
        m_paint.strokeWidth = m_solidWidth
        m_paint.color = m_solidColor
        val halfWidth  = width / 2.0f
        m_path.moveTo(halfWidth, 0f)
        m_path.lineTo(halfWidth, solidLineEndY)
        canvas.drawPath(m_path, m_paint)
        // The path is reused across draws and must be cleared, or segments would accumulate.
        m_path.reset()

        // draw dotted line
        val halfDottedSize = m_dottedDiameter / 2
        // Dots are spaced two diameters apart. Example: height 100, end 40, diameter 3 gives (100
        // - 40 - 1.5) / 6 = 9.75, truncated to 9 dots.
        val dotsCount: Int =
            ((getHeight() - solidLineEndY - halfDottedSize) / (2 * m_dottedDiameter)).toInt()
        m_paint.style = Paint.Style.FILL
        m_paint.color = m_dottedColor
        var top: Float = solidLineEndY + halfDottedSize
        for (i in 1..dotsCount) {
            // The first dot centre sits 1.5 diameters below the end of the solid segment.
            canvas.drawCircle(halfWidth, top + m_dottedDiameter, m_dottedDiameter / 2, m_paint)
            top += 2 * m_dottedDiameter
        }
    }
}
