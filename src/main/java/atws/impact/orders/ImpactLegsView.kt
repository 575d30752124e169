/*
 * Renders the legs of a combo record as a vertical list of inflated rows. Each row is titled with
 * a BUY or SELL label, the absolute leg ratio and the leg's description. Along the start edge it
 * can also paint a dashed connector with a ring beside each row. Styled attributes choose whether
 * the connector, colored side labels and prices appear, and which row layout is inflated. bindLegs
 * keeps rebuilding the rows for a record key until every leg has a description; after that, calls
 * only refresh the price views on the kept LegRow objects. onDraw places its dots from the
 * laid-out children, so it depends on the rows that bindLegs added.
 */
package atws.impact.orders

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.contracts.ContractDescription2
import app.nav.AppFacade
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StyleableAttrs
import app.resources.ViewIds
import atws.shared.ui.component.IMeasureCacheInvalidate
import atws.shared.util.BaseUIUtil
import control.Record
import control.TradeAction
import utils.inflateView
import kotlin.math.abs

class ImpactLegsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), IMeasureCacheInvalidate {

    /**
     * Inset of the dots from the start or end edge; it stays 0 unless initPaints sets it.
     */
    private var lineOffset = 0f
    private val dotSize = BaseUIUtil.dpToPx(8)
    private var backgroundColor: Int = 0
    private var lineColor: Int = 0

    private val circlePaint: Paint = Paint()
    private val dashPaint: Paint = Paint()
    private var drawConnector = true
    private var showSideLabels = true
    private var showPrices = false
    private var rowLayoutId = LayoutIds.impactLegRow
    private val rows = ArrayList<LegRow>()

    private var legsBound = false
    private var lastRecordKey: String? = null

    /**
     * initPaints runs before readAttributes, so it sees the default drawConnector of true and
     * prepares the paints and colors in every case.
     */
    init {
        initPaints()
        readAttributes(attrs)
    }

    private fun initPaints() {
        // LinearLayout skips onDraw unless this flag is cleared, and the connector needs onDraw.
        setWillNotDraw(false)
        orientation = VERTICAL

        if (drawConnector) {
            lineOffset = BaseUIUtil.dpToPx(2).toFloat()
            lineColor = BaseUIUtil.getThemeColorForView(this, ColorIds.connectorLineColor)
            // Each dot is filled with the window background color, so the dashed line does not
            // show through it.
            backgroundColor = BaseUIUtil.getThemeColorForView(this, android.R.attr.windowBackground)
            circlePaint.apply {
                style = Paint.Style.STROKE
                color = lineColor
                isAntiAlias = true
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }
            dashPaint.apply {
                color = lineColor
                isAntiAlias = true
                pathEffect = DashPathEffect(floatArrayOf(BaseUIUtil.dpToPx(1).toFloat(), 2f), 1f)
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }
        }
    }

    fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, StyleableAttrs.impactLegsView).apply {
            // The finally block recycles the TypedArray even if a read throws.
            try {
                drawConnector = getBoolean(StyleableAttrs.drawConnector, true)
                showSideLabels = getBoolean(StyleableAttrs.showSideLabels, true)
                showPrices = getBoolean(StyleableAttrs.showPrices, false)
                rowLayoutId = getResourceId(StyleableAttrs.rowLayout, LayoutIds.impactLegRow)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Binds with BUY as the reference side, so a leg is labelled SELL only when its ratio is
     * negative.
     */
    fun setLegs(parentRecord: Record) = bindLegs(parentRecord, TradeAction.BUY)

    fun bindLegs(parentRecord: Record, side: TradeAction) {
        // A new record key forces a rebuild, even if the previous record had been fully bound.
        if (parentRecord.recordKey() != lastRecordKey) {
            legsBound = false
            lastRecordKey = parentRecord.recordKey()
        }
        val legs = parentRecord.legsList
        if (!legsBound) {
            // Counts legs with a non-empty description; rows keep being rebuilt on later calls
            // until every leg has one.
            var legsGotBound = 0
            val preparedRows = legs.map { leg ->
                val ratio = parentRecord.contract().findLeg(leg.contract()).ratio
                val label: CharSequence = if (showSideLabels) {
                    // Example: side BUY with ratio -2 gives a SELL label and the title "SELL 2
                    // <description>"; side BUY with ratio 1 gives "BUY 1 <description>".
                    val (topText, color) = if (matchesSide(side, ratio)) {
                        TradeAction.SELL.name() to BaseUIUtil.getThemeColorForView(
                            this,
                            ColorIds.sellColor
                        )
                    } else {
                        TradeAction.BUY.name() to BaseUIUtil.getThemeColorForView(this, ColorIds.buyColor)
                    }

                    SpannableString(topText).apply {
                        setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else SpannableString((if (matchesSide(side, ratio)) TradeAction.SELL else TradeAction.BUY).name())

                val contractLabel = ContractDescription2.describeRecord(leg)
                if (!contractLabel.isNullOrEmpty()) legsGotBound++

                LegRow(
                    inflateView(rowLayoutId),
                    TextUtils.concat(label, " ", abs(ratio).toString(), " ", contractLabel),
                    leg
                )
            }

            // The count is compared against the contract's leg count, not against the size of
            // legsList.
            if (legsGotBound == parentRecord.contract().legs().size) {
                legsBound = true
            }

            // Rows and child views are replaced together, so rows mirrors the children in order.
            removeAllViews()
            rows.clear()
            preparedRows.forEach { row ->
                rows += row
                addView(row.layout)
            }

            invalidate()
            // A new row count can change the height, so cached parent measurements are dropped.
            invalidateMeasureCache()
        }

        // Prices are written only once the rows are fully bound; until then the rows show titles
        // only.
        if (showPrices && legsBound) {
            rows.forEach { row ->
                row.subtitleView?.text = row.record.subtitle()
                val symbol = row.record.changeText()
                row.symbolView?.text = symbol
                // A 0 from backgroundFor clears the background rather than leaving a previous row
                // color.
                val background = backgroundFor(symbol)
                if (background != 0) {
                    row.symbolView?.setBackgroundResource(background)
                } else {
                    row.symbolView?.background = null
                }
                row.symbolView?.setTextColor(AppFacade.getFilterConfig().textColor(symbol, context))
            }
        }
    }

    /**
     * Null or non-numeric change text maps to 0, meaning no background; negative values get the
     * negative background and everything else the positive one.
     */
    fun backgroundFor(symbol: String?): Int = when {
        symbol == null || BaseUIUtil.isNonNumericPrice(symbol) -> 0
        BaseUIUtil.isNegativeValue(symbol) -> ResourceIds.negativeValueBackground
        else -> ResourceIds.positiveValueBackground
    }

    /**
     * Keeps no cache of its own; it forwards the request to the parent when the parent implements
     * the interface, and otherwise does nothing.
     */
    override fun invalidateMeasureCache() {
        (parent as? IMeasureCacheInvalidate)?.invalidateMeasureCache()
    }

    /**
     * True when the leg should read SELL: the target is BUY and the ratio is negative, or the
     * target is SELL and the ratio is zero or positive.
     */
    fun matchesSide(targetSide: TradeAction, ratio: Int): Boolean {
        return (targetSide == TradeAction.BUY && ratio < 0) ||
                (targetSide == TradeAction.SELL && ratio >= 0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawConnector) {
            val dotCoordinates = ArrayList<FloatArray>()
            val lastDot = FloatArray(2)
            val firstDot = FloatArray(2)
            // In RTL the dot sits at the right edge, inset by lineOffset plus its own width.
            val dotLeft = if (BaseUIUtil.isRtlLayout()) width - lineOffset - dotSize else lineOffset

            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Centers the dot vertically on the child. Example: child height 40, dotSize 16
                // and y 100 give dotTop 112, with the center at 120.
                val dotTop = child.height / 2 - dotSize / 2 + child.y

                dotCoordinates.add(floatArrayOf(dotLeft, dotTop))
                // Only the first and last centers are kept, as the endpoints of the connector.
                if (i == 0) {
                    firstDot[0] = dotLeft + dotSize / 2
                    firstDot[1] = dotTop + dotSize / 2
                } else if (i == childCount - 1) {
                    lastDot[0] = dotLeft + dotSize / 2
                    lastDot[1] = dotTop + dotSize / 2
                }
            }

            // The line is drawn first so that the dots painted afterwards cover it.
            canvas.drawLine(firstDot[0], firstDot[1], lastDot[0], lastDot[1], dashPaint)
            dotCoordinates.forEach { coordinates ->
                circlePaint.style = Paint.Style.FILL
                circlePaint.color = backgroundColor
                canvas.drawOval(
                    coordinates[0], coordinates[1], coordinates[0] + dotSize,
                    coordinates[1] + dotSize, circlePaint
                )
                circlePaint.style = Paint.Style.STROKE
                circlePaint.color = lineColor
                canvas.drawOval(
                    coordinates[0], coordinates[1], coordinates[0] + dotSize,
                    coordinates[1] + dotSize, circlePaint
                )
            }
        }
    }

    /**
     * Holds one inflated row and its leg record, and sets the title once at construction.
     * subtitleView and symbolView are nullable, so a row layout may leave them out and price
     * updates skip them.
     */
    class LegRow(val layout: View, name: CharSequence, val record: Record) {
        val titleView: TextView = layout.findViewById(ViewIds.legTitle)
        val subtitleView: TextView? = layout.findViewById(ViewIds.legSubtitle)
        val symbolView: TextView? = layout.findViewById(ViewIds.legSymbol)

        init {
            titleView.text = name
        }
    }
}
