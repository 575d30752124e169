/*
 * Renders a scanner column whose header can switch between market cap and P/E with dividend. The
 * column picks the primary text from the record by the selected header index. Under the P/E header
 * it also gives a trend-coloured dividend line. Its cell reads both lines back through the column
 * on each bind, so switching the header changes what the next bind shows.
 */
package app.ui.select

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record

class MarketCapPeColumn(
    key: String,
    widthWeight: Int
) : BaseColumn2(
    key,
    widthWeight,
    Gravity.END,
    R.id.COLUMN_2,
    arrayOf(
        AndroidResources.getString(R.string.MARKET_CAP),
        AndroidResources.getString(R.string.P_E_DIVIDEND)
    )
) {
    init {
        setCellLayout(R.layout.column_cell_double_noprivacy)
        setHeaderLayout(R.layout.table_header_cell_scanner)
    }

    override fun bindHeader(view: TextView?) {
        view?.setText(headerText())
        view?.gravity = gravity()
    }

    /**
     * Returning true lets the selected header index change, and valueText and getSecondaryValue
     * both branch on that index.
     */
    override fun isSwitchable(): Boolean = true

    /**
     * All three fields are requested whatever header is selected, so switching headers needs no
     * different field set.
     */
    override fun mktDataFields(): Array<Int> =
        arrayOf(
            MarketDataField.MARKETCAP,
            MarketDataField.PE,
            MarketDataField.DIVIDEND
        )

    /**
     * Index 0 gives market cap, 1 gives P/E, and any other index an empty string; the cast throws
     * if the entry is not a Record.
     */
    override fun valueText(record: MarketDataEntry): String {
        return when (selectedHeaderIndex()) {
            0 -> (record as Record).marketCap()
            1 -> (record as Record).peRatio()
            else -> ""
        }
    }

    /**
     * Only the P/E header has a second line, the dividend; under the market cap header this is
     * empty.
     */
    fun getSecondaryValue(record: MarketDataEntry): String =
        if (selectedHeaderIndex() == 1) (record as Record).dividend() else ""

    override fun createRenderer(view: View?): ColumnRenderer =
        MarketCapPeCell(view, this, cellMode())

    class MarketCapPeCell(
        private val rowView: View?,
        private val column: MarketCapPeColumn,
        id: Int
    ) : TableCellBase(rowView, R.id.text1, id) {

        private val primaryText = rowView?.findViewById<TextView>(R.id.text1)
        private val secondaryText = rowView?.findViewById<TextView>(R.id.text2)

        override fun getValueText(record: MarketDataEntry?): String =
            record?.let { column.valueText(it) }.orEmpty()

        fun getSecondaryText(record: MarketDataEntry?): String =
            record?.let { column.getSecondaryValue(it) }.orEmpty()

        override fun setOnClickListener(listener: View.OnClickListener?) {
            rowView?.setOnClickListener(listener)
        }

        override fun bindPosition(position: Int, row: ColumnItem) {
            val record = BaseColumn2.recordOf(row)
            primaryText?.text = StringUtils.notNull(getValueText(record))

            secondaryText?.apply {
                val text = getSecondaryText(record)
                setText(StringUtils.notNull(text))

                // Text that isNonNumericPrice accepts gets the neutral secondary theme colour;
                // anything else is coloured by trend, with whether the row's alignment code equals
                // 6 passed as the flag.
                val color = if (BaseUIUtil.isNonNumericPrice(text))
                    BaseUIUtil.getThemeColor(cellContext(), R.attr.secondary_text)
                else
                    BaseUIUtil.getColorForTrend(text, getCellAlignment(row) == 6, cellContext())

                setTextColor(color)
            }
        }
    }
}
