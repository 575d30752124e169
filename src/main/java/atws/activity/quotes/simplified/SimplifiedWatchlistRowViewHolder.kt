/*
 * Shows one contract in the simplified watchlist: logo, symbol and company lines, exchange and
 * position labels, a market-data icon, a sparkline, and a colored metric chip with a secondary
 * line. On each recycle, bind runs the sub-binders in a fixed order and sets the visibility of the
 * exchange, position and zigzag views again. Clicks and long presses on the row go to
 * RowInteractionListener, as do taps on the metric area. The metric area forwards its long press
 * to the row, so both open the same popup. Market data show modes 5 and 6 grey out the metrics and
 * mark the chart as halted or frozen.
 */
package atws.activity.quotes.simplified

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.quotes.simplified.InstrumentDescription
import atws.shared.activity.quotes.simplified.SimplifiedWatchlistRowData
import atws.shared.chart.sparkline.SparklineChartData
import atws.shared.chart.sparkline.SparklineChartView
import atws.shared.logos.LogoPlaceholder
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.contracts.SecurityType
import quotes.QuoteMetrics
import quotes.shouldShowExchange
import app.logging.StringUtils
import ui.dimensionPx

class SimplifiedWatchlistRowViewHolder(
    parent: ViewGroup,
    private val listener: RowInteractionListener
) : SimplifiedWatchlistAdapter.BaseRowViewHolder(parent, R.layout.simplified_watchlist_row) {
    /**
     * Shown in either metric line when its computed text is empty.
     */
    private val emptyValue = "--"

    /**
     * Optional in the layout; when it is missing, logoDrawable is null and no logo is loaded.
     */
    private val logoView: ImageView? = itemView.findViewById(R.id.ivLogo)
    private val logoDrawable: LogoPlaceholder? = logoView?.let { LogoPlaceholder(it.context, true) }
    private val symbolView: TextView = itemView.requireViewById(R.id.tvSymbol)
    private val companyNameView: TextView = itemView.requireViewById(R.id.tvCompanyName)
    private val exchangeView: TextView = itemView.requireViewById(R.id.tvExchange)
    private val extPosHolderView: TextView = itemView.requireViewById(R.id.tvExtPosHolder)
    private val eventContractBadgeView: TextView? = itemView.findViewById(R.id.tvEventContractBadge)
    private val marketDataIndicator: ImageView = itemView.requireViewById(R.id.mktDataIndicator)
    private val positionView: TextView = itemView.requireViewById(R.id.tvPosition)
    private val zigzagView: ImageView = itemView.requireViewById(R.id.ivZigzag)
    private val sparklineChart: SparklineChartView = itemView.requireViewById(R.id.sparklineChart)
    private val primaryMetricView: TextView = itemView.requireViewById(R.id.tvPrimaryMetric)
    private val secondaryMetricView: TextView = itemView.requireViewById(R.id.tvSecondaryMetric)
    private val metricTouchHelperView: View = itemView.requireViewById(R.id.metricTouchHelper)
    /**
     * One drawable per holder serves as the primary metric's background; its fill color is
     * replaced on every bind.
     */
    private val chipBackground = MaterialShapeDrawable(
        ShapeAppearanceModel().toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, dimensionPx(R.dimen.tooltip_corner))
            .build()
    )
    /**
     * Used for metrics whose color cannot be taken from a number.
     */
    private val tertiaryColor = BaseUIUtil.getThemeColorForView(itemView, R.attr.fg_tertiary)
    /**
     * Read once per holder from the current theme and passed along with each logo request.
     */
    private val logoTheme = ThemeUtils.getThemeType(itemView.context).idForLogo

    init {
        itemView.setOnClickListener {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener

            listener.onRowClick(position)
        }
        // Returns true even without a position, so the long press is always consumed.
        itemView.setOnLongClickListener {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onRowLongPress(position, itemView)
            }
            true
        }
        ViewCompat.setBackground(primaryMetricView, chipBackground)
        metricTouchHelperView.setOnClickListener {
            listener.onMetricClick()
        }
        // Shows the row as pressed and replays the row's long click, so a long press on the metric
        // opens the same popup, anchored to the whole row.
        metricTouchHelperView.setOnLongClickListener {
            itemView.isPressed = true
            itemView.performLongClick()
            itemView.isPressed = false
            true
        }
    }

    fun bind(item: SimplifiedWatchlistRowData, selectedMetricType: MetricType) {
        // The listener is told about the logo before the placeholder loads; the load key is the
        // logo view's hash code, or 0 when there is no view.
        listener.onLogoLoaded(item.id, item.logoData.placeholder, item.logoData.secType, logoTheme)
        logoDrawable?.loadInto(logoView, item.logoData.placeholder, item.logoData.secType, (logoView?.hashCode() ?: 0).toString())
        bindTitles(item.instrumentDescription)
        bindIcon(item.mktDataShowMode)
        bindChart(item.sparkChart, item.mktDataShowMode)
        bindMetrics(item.metrics, item.mktDataShowMode, selectedMetricType)
    }

    private fun bindTitles(description: InstrumentDescription) {
        symbolView.text = description.symbol
        companyNameView.text = description.companyName

        val showExchange = shouldShowExchange(description)
        exchangeView.visibility = if (showExchange) View.VISIBLE else View.GONE
        if (showExchange) {
            exchangeView.text = BaseUIUtil.buildLabel(
                exchangeView.context,
                description.secType,
                description.exchange,
                description.primaryExchange,
                description.directedExchange
            )
        }

        BaseUIUtil.setTextWithColorTag(extPosHolderView, description.extPosHolder)
        BaseUIUtil.updateSideLabel(eventContractBadgeView, description.eventSide != null, description.eventSide, true)

        // Hidden first, so a recycled holder never keeps an earlier position when this item has
        // none.
        positionView.visibility = View.GONE
        val position = description.position
        if (position != null) {
            // Visible only for non-empty text other than exactly "0"; for example "100" shows,
            // while "0" hides.
            positionView.visibility = if (!(!StringUtils.isNotEmpty(position) || position == "0")) View.VISIBLE else View.GONE
            positionView.text = position
        }

        zigzagView.visibility = if (description.showZigZagIcon) View.VISIBLE else View.GONE
    }

    /**
     * Example with last 101.50, change +1.50 and percent +1.50%: PRICE shows 101.50 on the chip
     * and +1.50 (+1.50%) below it; CHANGE shows +1.50 and 101.50 (+1.50%); CHANGE_PERCENT shows
     * +1.50% and 101.50 (+1.50); MARKET_CAP shows the market cap and 101.50 (+1.50%).
     */
    private fun bindMetrics(quote: QuoteMetrics, position: Int, type: MetricType) {
        val lastResult = formatValue(quote.last, quote.precision)
        var mainResult: CharSequence? = lastResult
        var percentResult: CharSequence = StringUtils.notNull(quote.percentText)
        var additionalResult: CharSequence = lastResult

        // The value whose sign decides the metric color
        val colorValue = when (type) {
            MetricType.PRICE -> {
                additionalResult = formatValue(quote.value, quote.precision)
                quote.value
            }
            MetricType.CHANGE -> {
                mainResult = formatValue(quote.value, quote.precision)
                quote.value
            }
            MetricType.CHANGE_PERCENT -> {
                val changeResult = formatValue(quote.value, quote.precision)
                mainResult = percentResult
                percentResult = changeResult
                quote.percentText
            }
            MetricType.MARKET_CAP -> {
                mainResult = quote.marketCap
                quote.percentText
            }
        }

        // Frozen or halted data and non-numeric values fall back to the tertiary color; the chip
        // fill and the secondary text share whichever color is chosen.
        val metricColor = if (!isFrozenOrHalted(position) && !BaseUIUtil.isNonNumericPrice(colorValue)) {
            BaseUIUtil.getColorByString(colorValue, primaryMetricView.context)
        } else {
            tertiaryColor
        }

        primaryMetricView.text = if (StringUtils.hasText(mainResult)) BaseUIUtil.wrapWithBidi(mainResult) else emptyValue
        chipBackground.setFillColor(ColorStateList.valueOf(metricColor))

        secondaryMetricView.apply {
            // Without a percent part, the secondary line shows only the additional value, and it
            // shows "--" when both are empty.
            text = if (StringUtils.hasText(percentResult)) {
                TextUtils.concat(
                    BaseUIUtil.wrapWithBidi(additionalResult),
                    " (",
                    BaseUIUtil.wrapWithBidi(percentResult),
                    ")"
                )
            } else if (StringUtils.hasText(additionalResult)) {
                BaseUIUtil.wrapWithBidi(additionalResult)
            } else {
                emptyValue
            }
            setTextColor(metricColor)
        }
    }

    private fun bindIcon(iconType: Int) {
        marketDataIndicator.setImageResource(BaseUIUtil.getImpactIconResByType(iconType))
    }

    private fun bindChart(chart: SparklineChartData?, position: Int) {
        // Mode 6 marks the chart frozen and mode 5 marks it halted, matching isFrozenOrHalted.
        sparklineChart.setFrozen(position == 6)
        sparklineChart.setHalted(position == 5)
        // Visibility follows chart.enabled only when data exists; with null data the chart is just
        // cleared.
        if (chart != null) {
            sparklineChart.setChartData(chart)
            sparklineChart.visibility = if (chart.enabled) View.VISIBLE else View.GONE
        } else {
            sparklineChart.resetData()
        }
    }

    // Market data show mode 6 is frozen, 5 is halted
    private fun isFrozenOrHalted(position: Int) =
        position == 6 || position == 5

    /**
     * A given precision lets formatPipsSpan style the text; a null precision or a null result
     * keeps the plain text.
     */
    private fun formatValue(value: String?, precision: Int?): CharSequence {
        val text = StringUtils.notNull(value)
        if (precision != null) {
            val formatted = BaseUIUtil.formatPipsSpan(text, precision)
            if (formatted != null) {
                return formatted
            }
        }
        return text
    }

    /**
     * The positions passed to onRowClick and onRowLongPress are never NO_POSITION.
     */
    interface RowInteractionListener {
        fun onRowLongPress(position: Int, anchor: View)
        fun onLogoLoaded(itemId: String, position: Int, secType: SecurityType, logoTheme: String)
        fun onRowClick(position: Int)
        fun onMetricClick()
    }
}
