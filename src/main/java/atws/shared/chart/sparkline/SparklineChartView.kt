/*
 * Draws a small price line split at a base price: parts at or above it use the up color and a
 * gradient fill, parts below use the down color, and a dot marks the last point. While in flat
 * mode (from construction and after resetData), it shows a dashed horizontal placeholder whose
 * darker band is moved by one animator shared by all registered views. setChartData computes the
 * value range and requests layout, and onLayout then builds the paths inside contentRect, which
 * onSizeChanged sets. Later size changes rescale the built paths with a matrix instead of
 * rebuilding them. Halted greys the strokes and drops the fills, and frozen hides the dot.
 */
package atws.shared.chart.sparkline

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.resources.ColorIds
import app.resources.StyleableAttrs
import app.resources.ThemeStyleIds
import atws.shared.util.BaseUIUtil
import java.util.LinkedHashSet

class SparklineChartView : View {
    /**
     * All paints are created in the constructor; the width of strokePaint also sets the dot radius
     * through getDotRadius.
     */
    private lateinit var strokePaint: Paint
    private lateinit var fillPaint: Paint
    private lateinit var gridPaint: Paint
    private lateinit var darkGridPaint: Paint
    private lateinit var dotPaint: Paint
    /**
     * CLEAR erases pixels already drawn into the current saveLayer; it cuts the halo around the
     * dot and masks the placeholder outside its band.
     */
    private lateinit var clearPaint: Paint

    /**
     * upPath and downPath hold the line pieces at or above and below the base price; each fill
     * path closes its pieces back down to baselineY.
     */
    private val upPath = Path()
    private val downPath = Path()
    private val upFillPath = Path()
    private val downFillPath = Path()
    private val baselinePath = Path()

    /**
     * Built lazily in onDraw from the fill bounds whenever gradientsDirty is set.
     */
    private var upperGradient: LinearGradient? = null
    private var lowerGradient: LinearGradient? = null

    private var chartData: SparklineChartData = SparklineChartData.FACTORY.empty()

    private var upColor = 0
    private var downColor = 0
    private var haltedColor = 0
    /**
     * Same RGB as the line colors with a low fixed alpha (see withAlpha).
     */
    private var upFillColor = 0
    private var downFillColor = 0
    private var strokeWidth = 0f
    private var dotSize = 0f

    /**
     * View area minus padding and minus the dot radius on every side, so a dot at an edge point is
     * not clipped.
     */
    private var contentRect = RectF()

    /**
     * Price range padded by PADDING_FACTOR and stretched to include the base price; valueSpan is
     * max minus min, and zero makes valueToY return the vertical center.
     */
    private var minValue = 0.0
    private var maxValue = 0.0
    private var valueSpan = 0.0
    private var baselineY = 0f

    /**
     * Side of the base price the last point is on; picks the dot color.
     */
    private var endsAbove = true

    /**
     * Despite the name, holds the union of both stroke paths' bounds after buildPaths;
     * onSizeChanged uses it as the source rectangle for rescaling.
     */
    private var upBounds = RectF()
    private var upFillBounds = RectF()
    private var downFillBounds = RectF()

    /**
     * layoutPending or not laidOut makes the next onLayout rebuild; gradientsDirty makes the next
     * onDraw rebuild the gradients.
     */
    private var layoutPending = true
    private var laidOut = false
    private var gradientsDirty = true

    private val matrix = Matrix()

    /**
     * frozen hides the last-point dot; halted greys the strokes and skips the fills.
     */
    private var frozen = false
    private var halted = false

    /**
     * Re-registers only in flat mode, so views already showing data do not restart the shared
     * animator.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (flatMode) {
            registerForAnimation()
        }
    }

    /**
     * If this was the last registered view, the shared animator is cancelled.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterFromAnimation()
    }

    // Moves the highlighted band of the placeholder line; the band trails the phase by BAND_WIDTH.
    fun setAnimationPhase(phase: Float) {
        // Ignored once real data is shown. Example: phase 1.2 gives a band from 0.8 to 1; phase
        // 0.1 gives 0 to 0.1.
        if (!flatMode) return
        revealStart = Math.max(0f, Math.min(1f, phase - BAND_WIDTH)).toFloat()
        revealEnd = Math.min(1f, phase)
        invalidate()
    }

    /**
     * Puts the view back in flat mode and joins the shared animator, which syncs it to the current
     * phase at once.
     */
    fun registerForAnimation() {
        flatMode = true
        SharedAnimator.registerView(this)
    }

    /**
     * Leaves flatMode unchanged; callers that show data clear it themselves.
     */
    fun unregisterFromAnimation() {
        SharedAnimator.unregisterView(this)
    }

    constructor(context: Context, set: AttributeSet?) : this(context, set, ColorIds.sparklineChartStyle)

    /**
     * Sets built-in defaults first, then overrides them from the styled attributes, falling back
     * to the same defaults for any attribute missing.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = DEFAULT_STROKE_WIDTH
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = GRID_STROKE_WIDTH
            color = Color.GRAY
            pathEffect = DashPathEffect(floatArrayOf(DASH_ON, DASH_OFF), DASH_PHASE)
        }
        darkGridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = GRID_STROKE_WIDTH * 1.5f
            color = Color.BLACK
            pathEffect = DashPathEffect(floatArrayOf(DASH_ON, DASH_OFF), DASH_PHASE)
        }
        dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        upColor = Color.GREEN
        downColor = Color.RED
        haltedColor = Color.GRAY
        upFillColor = withAlpha(upColor)
        downFillColor = withAlpha(downColor)
        strokeWidth = DEFAULT_STROKE_WIDTH
        dotSize = 3.5f

        // The finally block recycles the TypedArray even if reading an attribute throws.
        var styled: TypedArray? = null
        try {
            styled = context.obtainStyledAttributes(attrs, StyleableAttrs.sparklineChart, defStyleAttr, ThemeStyleIds.sparklineChartDefault)
            upColor = styled.getColor(StyleableAttrs.sparklineChartUpColor, Color.GREEN)
            downColor = styled.getColor(StyleableAttrs.sparklineChartDownColor, Color.RED)
            haltedColor = styled.getColor(StyleableAttrs.sparklineChartHaltedColor, Color.GRAY)
            upFillColor = withAlpha(upColor)
            downFillColor = withAlpha(downColor)
            val gridColor = styled.getColor(StyleableAttrs.sparklineChartGridColor, Color.GRAY)
            val darkGridColor = styled.getColor(StyleableAttrs.sparklineChartDarkGridColor, Color.BLACK)
            strokeWidth = styled.getDimension(StyleableAttrs.sparklineChartStrokeWidth, strokeWidth)
            // dotSize is a multiplier of the stroke width, not a pixel size.
            dotSize = styled.getFloat(StyleableAttrs.sparklineChartDotSize, dotSize)
            strokePaint.strokeWidth = strokeWidth
            gridPaint.color = gridColor
            darkGridPaint.color = darkGridColor
        } finally {
            styled?.recycle()
        }

        // A detached view only enters flat mode here; onAttachedToWindow registers it later.
        if (isAttachedToWindow) registerForAnimation() else flatMode = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Inset uses the current dot radius; setDotSize alone does not update this until the next
        // size change.
        val inset = getDotRadius()
        contentRect.set(
                paddingLeft + inset,
                paddingTop + inset,
                width - paddingRight - inset, height - paddingBottom - inset)
        // With no built paths or degenerate bounds there is nothing to scale, so a rebuild is left
        // to onLayout.
        if (layoutPending || !laidOut || upBounds.width() <= 0f || upBounds.height() <= 0f) {
            layoutPending = true
            requestLayout()
        } else {
            // Scale the already built paths to the new size instead of rebuilding them
            matrix.reset()
            // The matrix maps each axis separately; only the vertical factor is needed for the
            // baseline. Example: upBounds top 10, height 100, contentRect top 5, height 200,
            // baseline 60 gives 5 + 50 * 2 = 105.
            val scale = contentRect.height() / upBounds.height()
            matrix.setRectToRect(upBounds, contentRect, Matrix.ScaleToFit.FILL)

            upPath.transform(matrix)
            downPath.transform(matrix)
            upFillPath.transform(matrix)
            downFillPath.transform(matrix)

            baselineY = contentRect.top + (baselineY - upBounds.top) * scale
            gradientsDirty = true

            baselinePath.reset()
            baselinePath.moveTo(contentRect.left, baselineY)
            baselinePath.lineTo(contentRect.right, baselineY)

            // The dot position goes through the same matrix so it stays on the end of the line.
            val pts = floatArrayOf(lastPoint.x, lastPoint.y)
            matrix.mapPoints(pts)
            lastPoint.set(pts[0], pts[1])

            // Bounds are mapped only after the matrix was built from them, so the next resize
            // scales from the current geometry.
            matrix.mapRect(upBounds)
            matrix.mapRect(upFillBounds)
            matrix.mapRect(downFillBounds)
        }
        // The placeholder line is rebuilt on every size change, whatever the mode.
        buildFlatLine()
    }

    /**
     * EXACTLY and AT_MOST sizes are taken as given; only UNSPECIFIED falls back to 200 px per
     * axis.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)

        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = 200
        }
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            height = 200
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Flat mode draws only the animated placeholder.
        if (flatMode) {
            drawSparkline(canvas)
            return
        }

        val data = chartData
        if (data.isValid()) {
            // Drawing into an offscreen layer keeps the CLEAR paint from erasing whatever is
            // behind the view.
            val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

            if (!halted) {
                if (gradientsDirty) {
                    createGradients()
                    gradientsDirty = false
                }

                val upper = upperGradient
                val lower = lowerGradient
                // If either gradient is missing, plain translucent fills are drawn instead.
                if (upper != null && lower != null) {
                    fillPaint.shader = upper
                    canvas.drawPath(upFillPath, fillPaint)
                    fillPaint.shader = lower
                    canvas.drawPath(downFillPath, fillPaint)
                } else {
                    fillPaint.color = withAlpha(upColor)
                    canvas.drawPath(upFillPath, fillPaint)
                    fillPaint.color = withAlpha(downColor)
                    canvas.drawPath(downFillPath, fillPaint)
                }
                // Cleared so the flat-color fallback is not overridden by a leftover shader.
                fillPaint.shader = null
            }

            // Baseline goes over the fills and under the line.
            canvas.drawPath(baselinePath, gridPaint)

            strokePaint.color = colorFor(upColor)
            canvas.drawPath(upPath, strokePaint)
            strokePaint.color = colorFor(downColor)
            canvas.drawPath(downPath, strokePaint)

            if (!frozen) {
                // Punch a hole around the last point, then draw the dot into it
                canvas.drawCircle(lastPoint.x, lastPoint.y, getDotRadius() * 1.5f, clearPaint)
                // Dot color follows the side of the last point, or grey when halted.
                dotPaint.color = colorFor(if (endsAbove) upColor else downColor)
                canvas.drawCircle(lastPoint.x, lastPoint.y, getDotRadius(), dotPaint)
            }

            canvas.restoreToCount(save)
        } else {
            canvas.drawPath(flatPath, gridPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilds only when flagged; other layout passes keep the paths that onSizeChanged
        // rescales.
        if (layoutPending || !laidOut) {
            if (flatMode) {
                buildFlatLine()
            } else {
                buildPaths()
                gradientsDirty = true
            }
            layoutPending = false
            laidOut = true
        }
    }

    /**
     * Marks everything for rebuild, leaves flat mode and stops this view's animation; paths are
     * built on the next layout pass.
     */
    fun setChartData(data: SparklineChartData) {
        chartData = data
        computeValueRange()
        layoutPending = true
        gradientsDirty = true
        laidOut = false
        unregisterFromAnimation()
        flatMode = false
        requestLayout()
    }

    /**
     * Redraws only when the value actually changes.
     */
    fun setFrozen(value: Boolean) {
        val wasFrozen = frozen
        frozen = value
        if (wasFrozen != frozen) invalidate()
    }

    fun setHalted(value: Boolean) {
        val wasHalted = halted
        halted = value
        if (wasHalted != halted) invalidate()
    }

    /**
     * Zero or negative sizes are ignored.
     */
    fun setDotSize(size: Float) {
        if (size > 0f) {
            dotSize = size
            invalidate()
        }
    }

    /**
     * Order matters: setChartData clears flatMode, so registering afterwards returns the view to
     * the placeholder.
     */
    fun resetData() {
        setChartData(SparklineChartData.FACTORY.empty())
        registerForAnimation()
    }

    /**
     * Vertical gradients fade from transparent at the baseline to the fill color at the far edge
     * of each fill area; CLAMP keeps the end colors beyond that.
     */
    fun createGradients() {
        val cy = baselineY
        upperGradient = LinearGradient(
                upFillBounds.left, cy,
                upFillBounds.left, upFillBounds.top,
                0, upFillColor, Shader.TileMode.CLAMP)
        lowerGradient = LinearGradient(
                downFillBounds.left, cy,
                downFillBounds.left, downFillBounds.bottom,
                0, downFillColor, Shader.TileMode.CLAMP)
    }

    // Widens the value range by a margin and makes sure the base price is inside it
    fun computeValueRange() {
        // Example: prices 90 to 110, base 120: margin 2 gives 88 to 112, then max becomes 120 and
        // valueSpan 32.
        val data = chartData
        minValue = data.getMinPrice()
        maxValue = data.getMaxPrice()
        val margin = (maxValue - minValue) * PADDING_FACTOR
        minValue -= margin
        maxValue += margin
        minValue = Math.min(minValue, data.basePrice)
        maxValue = Math.max(maxValue, data.basePrice)
        valueSpan = maxValue - minValue
    }

    // Splits the line into parts above and below the base price, each with its own fill area
    fun buildPaths() {
        upPath.reset()
        downPath.reset()
        upFillPath.reset()
        downFillPath.reset()
        baselinePath.reset()

        val data = chartData
        // With no points or no drawable area all paths stay empty.
        if (data.getDataPointCount() < 1 || contentRect.width() <= 0f || contentRect.height() <= 0f) return

        // Horizontal spacing per step; points are placed by index. Example: width 300, duration
        // 60, chartStep 1 gives 5 px per point.
        val stepX = contentRect.width() / (data.getDuration() / data.chartStep)
        var prevX = contentRect.left
        var prevY = 0f
        var aboveBase = false
        baselineY = valueToY(data.basePrice)
        baselinePath.moveTo(contentRect.left, baselineY)
        baselinePath.lineTo(contentRect.right, baselineY)

        data.avg.forEachIndexed { index, avg ->
            val x = contentRect.left + index * stepX
            val y = valueToY(avg.toDouble())
            when {
                // Both line paths start at the first point; both fills start on the baseline, but
                // only the fill of the starting side gets an edge up to the point.
                index == 0 -> {
                    aboveBase = avg.toDouble() >= data.basePrice
                    upPath.moveTo(x, y)
                    downPath.moveTo(x, y)
                    upFillPath.moveTo(x, baselineY)
                    downFillPath.moveTo(x, baselineY)
                    if (aboveBase) upFillPath.lineTo(x, y) else downFillPath.lineTo(x, y)
                }
                // The point is on the other side of the base price than the previous one.
                avg.toDouble() >= data.basePrice && !aboveBase || avg.toDouble() < data.basePrice && aboveBase -> {
                    // x where the segment crosses the baseline
                    val ix = prevX + (baselineY - prevY) * (x - prevX) / (y - prevY)
                    // The side being left ends at the crossing and its fill closes there; the
                    // other side opens a new subpath from the same crossing.
                    if (aboveBase) {
                        upPath.lineTo(ix, baselineY)
                        upFillPath.lineTo(ix, baselineY)
                        upFillPath.close()
                        downPath.moveTo(ix, baselineY)
                        downPath.lineTo(x, y)
                        downFillPath.moveTo(ix, baselineY)
                        downFillPath.lineTo(x, y)
                    } else {
                        downPath.lineTo(ix, baselineY)
                        downFillPath.lineTo(ix, baselineY)
                        downFillPath.close()
                        upPath.moveTo(ix, baselineY)
                        upPath.lineTo(x, y)
                        upFillPath.moveTo(ix, baselineY)
                        upFillPath.lineTo(x, y)
                    }
                    aboveBase = avg.toDouble() >= data.basePrice
                }
                aboveBase -> {
                    upPath.lineTo(x, y)
                    upFillPath.lineTo(x, y)
                }
                else -> {
                    downPath.lineTo(x, y)
                    downFillPath.lineTo(x, y)
                }
            }
            // Only the last point is kept, for the dot and for closing the final fill.
            if (index == data.avg.size - 1) lastPoint.set(x, y)
            prevX = x
            prevY = y
        }

        // Closes the fill of the side the line ends on; a fill on the other side was already
        // closed at its last crossing.
        if (aboveBase) {
            upFillPath.lineTo(lastPoint.x, baselineY)
            upFillPath.close()
        } else {
            downFillPath.lineTo(lastPoint.x, baselineY)
            downFillPath.close()
        }

        endsAbove = aboveBase
        // Union of both stroke bounds, used as the source rectangle when rescaling.
        upPath.computeBounds(upBounds, true)
        val downBounds = RectF()
        downPath.computeBounds(downBounds, true)
        upBounds.set(
                Math.min(upBounds.left, downBounds.left), Math.min(upBounds.top, downBounds.top),
                Math.max(upBounds.right, downBounds.right), Math.max(upBounds.bottom, downBounds.bottom))
        upFillPath.computeBounds(upFillBounds, true)
        downFillPath.computeBounds(downFillBounds, true)
        gradientsDirty = true
    }

    /**
     * minValue maps to contentRect.bottom and maxValue to top. Example: min 88, span 32, content
     * from 0 to 100: value 120 gives 0, value 104 gives 50.
     */
    fun valueToY(value: Double): Float {
        if (valueSpan <= 0) return contentRect.centerY()
        val ratio = (value - minValue) / valueSpan
        return contentRect.bottom - (ratio * contentRect.height()).toFloat()
    }

    /**
     * Example: stroke width 3 px and dotSize 3.5 give a radius of 5.25 px.
     */
    fun getDotRadius(): Float = strokePaint.strokeWidth * dotSize * 0.5f

    // While no data is set, a dashed placeholder line with a moving highlight is shown
    private var flatMode = true
    private val flatPath = Path()
    /**
     * End of the data line in view coordinates; set by buildPaths and moved by onSizeChanged.
     */
    private val lastPoint = PointF()

    /**
     * Band limits as fractions of the content width, set by setAnimationPhase.
     */
    private var revealStart = 0f
    private var revealEnd = 0.2f

    /**
     * Horizontal line across the vertical middle of contentRect.
     */
    fun buildFlatLine() {
        flatPath.reset()
        val y = contentRect.top + contentRect.height() * 0.5f
        flatPath.moveTo(contentRect.left, y)
        flatPath.lineTo(contentRect.right, y)
    }

    /**
     * Draws the full dashed line in the grid paint, then a darker copy in a layer with everything
     * outside the band cleared; both paints use the same dash pattern so the dashes line up.
     */
    fun drawSparkline(canvas: Canvas) {
        canvas.drawPath(flatPath, gridPaint)
        // Nothing more to draw before buildFlatLine has produced a line.
        if (flatPath.isEmpty) return

        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        val startX = contentRect.left + revealStart * contentRect.width()
        val endX = contentRect.left + revealEnd * contentRect.width()

        canvas.drawPath(flatPath, darkGridPaint)
        canvas.drawRect(contentRect.left, contentRect.top, startX, contentRect.bottom, clearPaint)
        canvas.drawRect(endX, contentRect.top, contentRect.right, contentRect.bottom, clearPaint)
        canvas.restoreToCount(save)
    }

    fun colorFor(base: Int) = if (halted) haltedColor else base

    /**
     * Alpha 0x33 is 51 of 255, about 20% opacity.
     */
    fun withAlpha(color: Int): Int = Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color))

    // One animator drives the placeholder highlight of all registered views
    object SharedAnimator {
        private const val ANIMATION_WIDTH = 1.4f
        // A set keeps each view at most once; iteration follows registration order.
        private val registeredViews = LinkedHashSet<SparklineChartView>()

        private var animationFraction = 0f

        private var animator: ValueAnimator? = null

        @JvmStatic
        fun onAnimationUpdate(animation: ValueAnimator) {
            // The fraction is kept so views registering later start at the same phase.
            animationFraction = animation.animatedValue as Float
            for (v in registeredViews) {
                v.setAnimationPhase(animationFraction)
            }
        }

        // The first view starts the animator; later ones are synced to its current phase.
        fun registerView(v: SparklineChartView) {
            registeredViews.add(v)
            if (registeredViews.size == 1) {
                startAnimator()
            } else {
                v.setAnimationPhase(animationFraction)
            }
        }

        // Removing the last view cancels the animator so nothing runs with no listeners.
        fun unregisterView(v: SparklineChartView) {
            registeredViews.remove(v)
            if (registeredViews.isEmpty()) {
                cancelAnimator()
            }
        }

        fun startAnimator() {
            // Cancels any earlier animator first so only one runs; the range ends at 1.4 = 1 +
            // BAND_WIDTH, so at the end the band has fully left the right edge.
            cancelAnimator()
            val newAnimator = ValueAnimator.ofFloat(0f, ANIMATION_WIDTH).apply {
                duration = 1500L
                interpolator = AccelerateDecelerateInterpolator()
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { onAnimationUpdate(it) }
                start()
            }
            animator = newAnimator
        }

        fun cancelAnimator() {
            animator?.cancel()
            animator = null
        }
    }

    companion object {
        /**
         * Stroke and grid widths and the dash-on length are half of dpToPx(3); the dash gap is the
         * full dpToPx(3).
         */
        private val DEFAULT_STROKE_WIDTH = BaseUIUtil.dpToPx(3) / 2f
        private const val PADDING_FACTOR = 0.1
        private val GRID_STROKE_WIDTH = BaseUIUtil.dpToPx(3) / 2f
        private val DASH_ON = BaseUIUtil.dpToPx(3) / 2f
        private val DASH_OFF = BaseUIUtil.dpToPx(3).toFloat()
        private val DASH_PHASE = BaseUIUtil.dpToPx(0).toFloat()
        private const val BAND_WIDTH = 0.4f
    }
}
