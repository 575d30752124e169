/*
 * Draws a one-dp divider whose color blends from the theme's negative color, through the
 * unselected icon tint, to the positive color. The three colors are read once at construction into
 * an ARGB ValueAnimator. That animator is never started and serves only as a color interpolator.
 * onDraw samples it at 100 evenly spaced fractions and draws one short line per section across the
 * view's width.
 */
package atws.impact.options.details

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import atws.app.R
import atws.shared.util.BaseUIUtil

class ImpactOptionsLossReturnDividerView(context: Context, set: AttributeSet?) : View(context, set) {
    private var negativeColor = 0
    private var unselectedColor = 0
    private var positiveColor = 0

    private lateinit var linePaint: Paint
    private lateinit var valueAnimator: ValueAnimator

    init {
        init(context)
    }

    private fun init(context: Context) {
        negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative)
        unselectedColor = BaseUIUtil.getThemeColor(context, R.attr.impact_fg_unselected_icon_tint)
        positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive)
        // Never started; onDraw only moves it with setCurrentFraction to read interpolated colors.
        valueAnimator = ValueAnimator.ofArgb(
            negativeColor,
            unselectedColor,
            positiveColor
        )
        linePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val lineWidth = linePaint.strokeWidth / 2
        // Half a stroke is kept clear at each end: a 201 px wide view with a 2 px stroke gives
        // lineWidth 1 and sectionWidth (201 - 2) / 100 = 1.99.
        val sectionWidth = (width - lineWidth * 2) / 100f

        for (i in 0..99) {
            val f = i.toFloat()
            // Dividing by 99 rather than 100 makes section 0 exactly negativeColor and section 99
            // exactly positiveColor.
            valueAnimator.setCurrentFraction(f / 99)
            linePaint.color = valueAnimator.animatedValue as Int
            // Each line runs from the bottom edge to the top edge, one section width to the right,
            // so neighbouring sections overlap with no gaps.
            canvas.drawLine(
                lineWidth + f * sectionWidth,
                height.toFloat(),
                sectionWidth + lineWidth + f * sectionWidth,
                0f,
                linePaint
            )
        }
    }
}
