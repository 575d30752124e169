/*
 * Defines the intraday column, which draws a sparkline chart for each portfolio row. The header
 * text is marked as a button for accessibility. Each cell's `SparklineHolder` picks the chart data
 * from the row's position and derives a market data show mode. That mode then freezes or halts the
 * chart view.
 */
package impact

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.chart.sparkline.SparklineChartData
import atws.shared.chart.sparkline.SparklineChartView
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.ui.table.TableColumn
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import portfolio.PortfolioRow
import portfolio.Position
import resources.StringResources

class SparklineColumn(headerText: String?, columnWidth: Int) : TableColumn(
    headerText,
    columnWidth,
    Gravity.START,
    R.id.COLUMN_1,
    *arrayOf(StringResources.getString(R.string.INTRADAY))
), FieldIdsProvider {

    init {
        setState(R.layout.impact_column_cell_spark_line_chart)
        setSortMode(R.layout.impact_table_header_cell)
    }

    /**
     * Besides copying the text and gravity, the header gets a button role delegate and an intraday
     * content description for screen readers.
     */
    override fun applyToView(textView: TextView?) {
        if (null == textView) {
            return
        }

        textView.text = displayText
        textView.gravity = gravity
        AccessibilityHelper.postSetButtonRoleDelegate(textView)
        textView.contentDescription = StringResources.getString(R.string.INTRADAY)
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketDataField.tag18, MarketDataField.tag685, -1)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return SparklineHolder(view)
    }

    class SparklineHolder(view: View?) : ColumnRenderer(view) {
        var chartData: SparklineChartData? = null
        val sparklineView: SparklineChartView? =
            if (null != view) view.findViewById(R.id.sparklineChart) else null

        /**
         * Only positions with the price flag supply their own sparkline; every other row gets
         * `SparklineChartData.empty()`. The chart view shows only when the data is enabled, and a
         * position whose sparkline is null resets the view.
         */
        override fun bindData(item: ColumnItem?) {
            val position: Position? = (item as? PortfolioRow)?.position
            val data = when {
                position != null && position.hasPriceFlag() -> position.sparklineChart
                else -> SparklineChartData.empty()
            }
            if (data != chartData) {
                this.chartData = data
            }
            val shMode = getChartState(item)
            sparklineView?.let {
                // Show mode 6 marks the chart frozen and mode 5 marks it halted; any other mode
                // clears both.
                it.setFrozen(shMode == 6)
                it.setHalted(shMode == 5)
                if (data != null) {
                    it.setChartData(data)
                    it.visibility = if (data.enabled) View.VISIBLE else View.GONE
                } else {
                    it.resetData()
                }
            }
        }

        /**
         * Only non-selectable portfolio rows take their show mode from
         * `BaseUIUtil.getMktDataShowModeForPosition`. Selectable rows and any other items use the
         * default.
         */
        fun getChartState(item: ColumnItem?): Int {
            val mktDataShMode: Int
            if (item is PortfolioRow && !item.isSelectable) {
                mktDataShMode = BaseUIUtil.getMktDataShowModeForPosition(item.position, false)
            } else {
                // default show mode for rows without own market data state
                mktDataShMode = 3
            }
            return mktDataShMode
        }
    }
}
