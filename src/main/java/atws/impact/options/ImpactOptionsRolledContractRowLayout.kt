/*
 * Draws option-row decorations over a FrameLayout: a colored border with diagonal stripes when an
 * order action is highlighted, or a plain border when the row only has a position. setOrderAction
 * and setPosition set the state flags, swap the single inflated label view and call invalidate;
 * onDraw then paints from those flags with paints built once at construction.
 */
package atws.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import atws.app.R
import atws.shared.util.BaseUIUtil
import resources.StringResources
import app.logging.StringUtils
import utils.ViewUtils

/**
 * View that draws a candy-striped overlay indicating that the item
 * represented by this row is or should be rolled into another item.
 */
class ImpactOptionsRolledContractRowLayout(
    context: Context,
    attrs: AttributeSet?)
    : FrameLayout(context, attrs) {

    /**
     * At most one of these two labels exists at a time: showing one removes and forgets the other.
     */
    private var actionLabelView: TextView? = null
    private var positionLabelView: TextView? = null
    /**
     * lateinit because the paints are assigned in initPaints, which init runs before any draw.
     */
    private lateinit var m_borderPaint: Paint
    private lateinit var m_diagonalLinePaint: Paint
    private lateinit var m_positionBorderPaint: Paint
    private var hasPosition = false
    private var isHighlighted = false

    init {
        initPaints()
    }

    fun setPosition(hasPosition: Boolean, positionLabel: String?) {
        this.hasPosition = hasPosition;
        // showPositionLabel runs only when hasPosition is true, and always removes the action
        // label; the !! relies on it returning true only when a label view exists.
        if (hasPosition && showPositionLabel(StringUtils.isNotEmpty(positionLabel))) {
            positionLabelView!!.text = StringResources.getFormattedString(R.string.IMPACT_OPTIONS_POSITION, BaseUIUtil.wrapWithBidi(positionLabel))
        }

        // Hidden when there is no position or the label is empty, even if a label view was
        // inflated earlier.
        positionLabelView?.isVisible = hasPosition && StringUtils.isNotEmpty(positionLabel)

        invalidate()
    }

    fun setOrderAction(show: Boolean, mode: ImpactOptionChainSubscription.Mode) {
        isHighlighted = show
        if (show) {
            showActionLabel()

            val sellColor: Int;
            // In BUY mode the row is marked for a sell with the negative color; any other mode
            // marks a buy with the accent color.
            if (mode == ImpactOptionChainSubscription.Mode.BUY) {
                sellColor = BaseUIUtil.getThemeColorForView(this, R.attr.impact_negative)

                // The stripes use the 20 color variant while the border and label background use
                // the full theme color.
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_negative_20).defaultColor
                actionLabelView!!.text = StringResources.getString(R.string.SELL_ORDER_SHORT)
            } else {
                sellColor = BaseUIUtil.getThemeColorForView(this, R.attr.impact_accent)

                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_accent_20).defaultColor
                actionLabelView!!.text = StringResources.getString(R.string.BUY_ORDER_SHORT)
            }

            m_borderPaint.color = sellColor

            DrawableCompat.setTint(actionLabelView!!.background, sellColor)
        } else {
            hideActionLabel()
        }

        invalidate()
    }

    fun hideActionLabel() {
        actionLabelView?.isVisible = false
    }

    private fun initPaints() {
        // A ViewGroup skips onDraw by default; this lets the border and stripes be painted.
        setWillNotDraw(false)
        val positionColor = BaseUIUtil.getThemeColorForView(this, R.attr.impact_fg_strong)

        val actionBorderWidth = BaseUIUtil.dpToPx(4).toFloat()
        val diagonalSpacing = BaseUIUtil.dpToPx(1).toFloat()

        m_borderPaint = Paint().apply {
            strokeWidth = actionBorderWidth
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        m_diagonalLinePaint = Paint().apply {
            strokeWidth = diagonalSpacing
            isAntiAlias = true
        }
        m_positionBorderPaint = Paint().apply {
            strokeWidth = actionBorderWidth
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = positionColor
        }
    }

    private fun showActionLabel() {
        positionLabelView?.apply {
            removeView(this)
            positionLabelView = null
        }
        if (actionLabelView == null) {
            // Inflated once and attached to this layout, then reused until showPositionLabel
            // removes it.
            actionLabelView = ViewUtils.inflateView(
                this,
                R.layout.impact_rolled_contract_action_label,
                true).findViewById(R.id.original_contract_action_label)
        }
    }

    private fun showPositionLabel(showPosition: Boolean): Boolean {
        actionLabelView?.apply {
            removeView(this)
            actionLabelView = null
        }

        if (showPosition && positionLabelView == null) {
            positionLabelView = ViewUtils.inflateView(
                this,
                R.layout.impact_option_position_label,
                true).findViewById(R.id.contract_position)
        }
        return positionLabelView != null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The highlight takes precedence; the position border is drawn only when no action is
        // highlighted.
        if (isHighlighted) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_borderPaint)
            // Spacing is width / 60, and height / spacing extra lines cover the diagonal overhang;
            // for width 600 and height 100, spacing is 10 and 70 lines are drawn.
            val spacing = width / CHEVRON_LINE_COUNT.toFloat()
            val lineCount = (height / spacing).toInt() + CHEVRON_LINE_COUNT
            repeat(lineCount) {
                // Each line spans one full height horizontally; in RTL the start is shifted left
                // by height and the line slants the other way, so for i = 0 it runs from x = -90
                // to x = 10.
                val startX = (it * spacing + spacing - if (BaseUIUtil.isRtlLayout()) height else 0)
                val endX = when {
                    BaseUIUtil.isRtlLayout() -> startX + height
                    else -> startX - height
                }
                canvas.drawLine(startX, 0f, endX, height.toFloat(), m_diagonalLinePaint)
            }
        } else if (hasPosition) {
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                m_positionBorderPaint)
        }
    }

    companion object {
        private const val CHEVRON_LINE_COUNT = 60
    }
}
