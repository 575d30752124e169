/*
 * Renders the last-price column of the impact table. The column reads the last price from each
 * record as text, and its cell holder shows it as a non-clickable numeric cell. The holder applies
 * decimal padding from the same text before the base update, then sets an accessibility
 * description. Each holder gets the column through createCell and reads values through getValue.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.BaseCell
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import control.MarketDataEntry
import control.Record
import align.Alignment
import resources.StringResources

class LastPriceColumn(columnName: String?, layoutRID: Int) : BaseColumn2(columnName, layoutRID, Gravity.END, R.id.COLUMN_1, StringResources.getString(R.string.LAST_PRICE)) {
    init {
        state = R.layout.impact_column_cell
        sortMode = R.layout.impact_table_header_cell
        colorRule = Alignment.VALUE
    }

    class LastPriceCellHolder(view: View?, col: LastPriceColumn, width: Int) : TableCellBase(view, R.id.TEXT, width) {
        override fun isNumeric(): Boolean {
            return true
        }

        override fun isClickable(): Boolean {
            return false
        }

        override fun updateRow(tableRow: ColumnItem?, position: Int) {
            // The padding is computed from the indexed item and the same text the base update will
            // display, and it is applied before that update runs.
            ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(tableRow), cellView(), getCellText(tableRow))
            super.updateRow(tableRow, position)
            val price = getCellText(tableRow)
            // For a price of "101.50" the description is the LAST_PRICE string, a space, then
            // "101.50". An empty price clears it.
            cellView().contentDescription = if (StringUtils.isNotEmpty(price)) StringResources.getString(R.string.LAST_PRICE) + " " + price else null
        }

        override fun getValueText(entry: MarketDataEntry?): String {
            // A null entry shows as an empty cell.
            return if (entry != null) column.getValue(entry) else ""
        }

        private val column: LastPriceColumn

        init {
            column = col
        }
    }

    override fun applyToView(id: TextView?) {
        if (id != null) {
            id.text = displayText
            id.gravity = gravity
        }
    }

    override fun getValue(record: MarketDataEntry): String {
        // The cast throws if the entry is not a Record.
        return (record as Record).getLastPrice() ?: "" // no last price yet: an empty cell
    }

    override fun fieldIds(): Array<Int> {
       // The cell depends on this single market data field.
       return arrayOf(MarketDataField.tag0)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return LastPriceCellHolder(view, this, width)
    }
}
