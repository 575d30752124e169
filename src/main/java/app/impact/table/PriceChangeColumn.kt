/*
 * Defines an end-aligned price-change column whose cells show two lines, a primary value and a
 * secondary change value, both read from a Record. The column asks for two market-data fields and
 * exposes getValueText and getChangeText, which its cell holder calls while binding. The holder
 * picks the text and colors from the alignment code that TableCellBase reports for the row. The
 * two constructors set the same layouts and END color rule and differ only in where the header
 * titles come from.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import app.nav.AppFacade
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.ui.table.BaseCell
import control.MarketDataEntry
import control.Record
import align.Alignment
import resources.StringResources

class PriceChangeColumn : BaseColumn2 {

    constructor(
        name: String?,
        width: Int,
        vararg titles: String
    ) : super(name, width, Gravity.END, R.id.COLUMN_1, titles) {
        setState(R.layout.impact_column_cell_double_noprivacy)
        setSortMode(R.layout.impact_table_header_cell);
        setColorRule(Alignment.END);
    }

    /**
     * Uses the localized price-change string as the only title. The other constructor takes titles
     * from the caller.
     */
    constructor(
        name: String?,
        width: Int
    ) : super(name, width, Gravity.END, R.id.COLUMN_1, StringResources.getString(R.string.IMPACT_PRICE_CHANGE)) {
        setState(R.layout.impact_column_cell_double_noprivacy)
        setSortMode(R.layout.impact_table_header_cell);
        setColorRule(Alignment.END);
    }

    override fun getFieldIds() = arrayOf(MarketDataField.tag0, MarketDataField.tag2)

    override fun applyToView(view: TextView?) {
        view?.run {
            text = displayText
            gravity = this@PriceChangeColumn.getGravity()
        }
    }

    override fun createCell(rowLayout: View?): ColumnRenderer = PriceChangeCellHolder(rowLayout, this, getWidth())

    /**
     * Both getters cast to Record, so any other MarketDataEntry throws ClassCastException.
     */
    override fun getValueText(record: MarketDataEntry): String? = (record as Record).changeValue

    fun getChangeText(record: MarketDataEntry): String? = (record as Record).getSecondaryValue()

    class PriceChangeCellHolder(
        view: View?,
        private val column: PriceChangeColumn,
        width: Int
    ) : TableCellBase(view, R.id.text1, width) {

        private val primaryView: TextView? = view?.findViewById(R.id.text1)
        private val secondaryView: TextView? = view?.findViewById(R.id.text2)

        fun getRowChangeText(data: ColumnItem?): String? {
            val record = BaseColumn2.recordOf(data)
            // A row without a record gives an empty string.
            return if (record != null) column.getChangeText(record) else ""
        }

        override fun getValueText(record: MarketDataEntry?): String? = if (record != null) column.getValueText(record) else ""

        override fun bindPosition(position: Int, tableRow: ColumnItem) {
            // The alignment code picks one of three paths. Code 2 with data that cannot be shown
            // displays "???" and an empty second line. Code 4 blanks both lines. Any other code
            // renders both values.
            val cellAlignment = getCellAlignment(tableRow)
            val textColor = getTextColor(tableRow, cellAlignment)

            if (cellAlignment == 2 && !canShowData()) {
                primaryView?.text = "???"
                secondaryView?.text = ""
            } else if (cellAlignment == 4) {
                primaryView?.text = ""
                secondaryView?.text = ""
            } else {
                // Applies decimal padding to the primary view before its text is set further down.
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(tableRow), primaryView, getCellText(tableRow))
                primaryView?.setTextColor(textColor)

                // Code 6 gives the change line the same color as the primary line. Otherwise the
                // filter config picks the color from the change text.
                secondaryView?.setTextColor(if (cellAlignment == 6) textColor
                        else AppFacade.getFilterConfig().getColor(getRowChangeText(tableRow), context))

                // Both lines are passed through StringUtils.normalize before display.
                primaryView?.text = StringUtils.normalize(getCellText(tableRow))
                secondaryView?.text = StringUtils.normalize(getRowChangeText(tableRow))
            }
        }
    }
}
