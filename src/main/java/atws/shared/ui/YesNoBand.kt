/*
 * Draws a horizontal band in two colored segments split at a percentage, with a circular knob at
 * the split. The init block reads colors and dimensions from styled attributes. updatePaths
 * rebuilds both rounded segment paths and their gradient shaders whenever the size or the
 * percentage changes, and onDraw only paints those stored paths and the knob. In right-to-left
 * layouts the split is mirrored and the paths swap paints, so the main color starts at the right
 * edge and still covers percentage of the width.
 */
package atws.shared.ui

import app.resources.ColorIds
import app.resources.StyleableAttrs
import app.resources.ThemeStyleIds
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import atws.shared.util.BaseUIUtil

class YesNoBand @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * After init, greenPaint carries mainColor and redPaint carries secondaryColor, whatever the
     * theme sets.
     */
    private val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.GREEN
    }

    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.RED
    }

    private var mainColor = Color.GREEN
    private var secondaryColor = Color.RED

    // Share of the band given to the main-colored segment, clamped to 0-100.
    var percentage: Float = 50f
        set(value) {
            val clamped = value.coerceIn(0f, 100f)
            // Setting an equal value skips the rebuild and redraw. Before the view has a size,
            // updatePaths returns early, so the value takes effect at onSizeChanged.
            if (field != clamped) {
                field = clamped
                updatePaths()
                invalidate()
            }
        }

    /**
     * Stays null until updatePaths first runs with a usable size, so no knob is drawn before that.
     */
    private var splitX: Float? = null

    private val leftPath = Path()
    private val rightPath = Path()

    /**
     * These are pixel defaults; the styled attributes in init overwrite them.
     */
    private var bandHeight = 24f
    private var cornerRadius = 12f
    private var verticalPadding = 10f
    /**
     * The layout direction is read once, at construction, and is not re-checked later.
     */
    private val mirrored = BaseUIUtil.isRtlLayout()

    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val knobBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }
    private var knobStrokeWidth = 4f

    init {
        // Values come first from the XML attributes, then from the theme's yesNoBandStyle, then
        // from the Widget_YesNoBand default style.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            StyleableAttrs.YesNoBand,
            ColorIds.yesNoBandStyle,
            ThemeStyleIds.Widget_YesNoBand
        )
        try {
            // This goes through the setter; the width is still 0 here, so updatePaths returns
            // without building anything.
            percentage = typedArray.getFloat(StyleableAttrs.YesNoBand_percentage, 50f)
            mainColor = typedArray.getColor(StyleableAttrs.YesNoBand_mainColor, Color.GREEN)
            secondaryColor = typedArray.getColor(StyleableAttrs.YesNoBand_secondaryColor, Color.RED)
            bandHeight = typedArray.getDimension(StyleableAttrs.YesNoBand_bandHeight, 24f)
            cornerRadius = typedArray.getDimension(StyleableAttrs.YesNoBand_cornerRadius, 12f)
            verticalPadding = typedArray.getDimension(StyleableAttrs.YesNoBand_verticalPadding, 10f)
            knobStrokeWidth = typedArray.getDimension(StyleableAttrs.YesNoBand_knobStrokeWidth, 4f)

            greenPaint.color = mainColor
            redPaint.color = secondaryColor
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle()
        }
    }

    private fun updatePaths() {
        val w = width.toFloat()
        val h = height.toFloat()
        // Example: height 44 with padding 10 leaves a band 24 high.
        val band = (h - verticalPadding * 2).coerceAtLeast(0f)
        // Returning before the reset keeps the previous paths and splitX untouched.
        if (w <= 0f || band <= 0f) return

        // Example: percentage 30 in a mirrored layout gives 70, so the left 70% is drawn in the
        // secondary color.
        val effectivePerc = if (mirrored) 100f - percentage else percentage

        // The radius is capped so the arcs fit the band: cornerRadius 12 with a band of 20 gives
        // 10.
        val radius = cornerRadius.coerceAtMost(band / 2f)
        // Example: width 200 at 70 puts the split at x = 140.
        val splitX = w * (effectivePerc / 100f)
        this.splitX = splitX
        val top = verticalPadding
        val bottom = top + band

        leftPath.reset()
        rightPath.reset()

        val p1 = if (mirrored) rightPath else leftPath
        val p2 = if (mirrored) leftPath else rightPath

        // At 0 the left path stays empty and at 100 the right one does; only the outer corners are
        // rounded, and the edge at the split is square.
        if (effectivePerc > 0f) {
            // Left segment with rounded outer corners
            p1.moveTo(radius, top)
            p1.lineTo(splitX, top)
            p1.lineTo(splitX, bottom)
            p1.lineTo(radius, bottom)
            // With forceMoveTo false, each arc joins the current point with a line, which keeps
            // the outline closed.
            p1.arcTo(0f, bottom - 2 * radius, radius * 2, bottom, 90f, 90f, false)
            p1.lineTo(0f, top + radius)
            p1.arcTo(0f, top, radius * 2, top + radius * 2, 180f, 90f, false)
            p1.close()
        }

        if (effectivePerc < 100f) {
            // Right segment with rounded outer corners
            p2.moveTo(splitX, top)
            p2.lineTo(w - radius, top)
            p2.arcTo(w - radius * 2, top, w, top + radius * 2, 270f, 90f, false)
            p2.lineTo(w, bottom - radius)
            p2.arcTo(w - radius * 2, bottom - radius * 2, w, bottom, 0f, 90f, false)
            p2.lineTo(splitX, bottom)
            p2.close()
        }

        updateShaders(splitX)
    }

    private fun updateShaders(splitX: Float) {
        // The shader is set only for a segment that has width; a zero-width segment keeps its old
        // shader but draws an empty path.
        if (splitX > 0) {
            val c = if (mirrored) secondaryColor else mainColor
            // The left segment fades from this alpha at x = 0 to opaque at the split: percentage
            // 75 gives 63.
            val alpha = ((100f - percentage) / 100f * 255).toInt()
            val p = if (mirrored) redPaint else greenPaint
            p.shader = LinearGradient(
                0f, 0f, splitX, 0f,
                Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c)), c,
                Shader.TileMode.CLAMP
            )
        }

        if (splitX < width) {
            val c = if (mirrored) mainColor else secondaryColor
            // The right segment runs opaque at the split and fades to this alpha at the right
            // edge: percentage 75 gives 191.
            val alpha = (percentage / 100f * 255).toInt()
            val p = if (mirrored) greenPaint else redPaint
            p.shader = LinearGradient(
                splitX, 0f, width.toFloat(), 0f,
                c, Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c)),
                Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the two segments
        canvas.drawPath(leftPath, greenPaint)
        canvas.drawPath(rightPath, redPaint)

        // Draw the knob at splitX
        splitX?.let { sx ->
            val cx = sx
            val cy = height / 2f
            // The knob size comes from bandHeight, not from the measured band. With bandHeight 24
            // and knobStrokeWidth 4, the black circle has radius 11 and the white one 7, leaving a
            // 4-pixel ring.
            val r = (bandHeight / 2f) - 1f
            canvas.drawCircle(cx, cy, r, knobBorderPaint)
            canvas.drawCircle(cx, cy, r - knobStrokeWidth, knobPaint)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width always takes the spec size, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // Width always takes the spec size; height falls back to bandHeight plus the vertical
        // padding above and below unless it is fixed exactly.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            (bandHeight + verticalPadding * 2).toInt()
        }

        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This is the first point where the size is known, so the paths are usually first built
        // here.
        updatePaths()
    }

    companion object
}
