/*
 * Renders the change-percent column of the impact table. The column reads each record's change
 * percent as text. Its cell holder shows that text and picks a negative or positive background
 * drawable from the value's sign. It also gives the cell an accessibility description. createCell
 * passes the column itself into every holder, so a holder fetches its text through getValue, and
 * fieldIds names the one market data field the column depends on.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.StringColumnBase
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record
import align.Alignment
import resources.StringResources

class ImpactChangeColumn(columnName: String?, layoutRID: Int) : BaseColumn2(columnName, layoutRID, Gravity.CENTER, R.id.COLUMN_1, StringResources.getString(R.string.GLOBAL_CHANGE_PCT)) {
    init {
        // Assigns the cell layout and header layout resources this column uses, plus the value
        // colour rule.
        state = R.layout.impact_change_column_cell
        sortMode = R.layout.impact_table_header_cell
        colorRule = Alignment.VALUE
    }

    class ChangeCellHolder(view: View?, col: ImpactChangeColumn, width: Int) : StringColumnBase(view, R.id.TEXT, width) {
        override fun isClickable(): Boolean {
            return false
        }

        override fun bindPosition(position: Int, tableRow: ColumnItem) {
            super.bindPosition(position, tableRow)
            val value = getCellText(tableRow)
            val resid = iconResourceFor(value)
            // A result of 0 means no drawable applies. Clearing the background then stops a reused
            // cell from keeping the drawable of the row it showed before.
            if (resid != 0) {
                cellView().setBackgroundResource(resid)
            } else {
                cellView().setBackgroundDrawable(null)
            }

            // For a value of "-1.25%" this is the CHANGE_PERCENT string, a space, then "-1.25%".
            // An empty value sets no description.
            cellView().contentDescription = if (StringUtils.isNotEmpty(value)) StringResources.getString(R.string.CHANGE_PERCENT) + " " + value else null
        }

        /**
         * Null and non-numeric text get 0, meaning no background. Text that isNegativeValue
         * accepts gets the negative drawable, and every other numeric text gets the positive one.
         */
        private fun iconResourceFor(value: String?): Int {
            return if (value == null || BaseUIUtil.isNonNumericPrice(value)) {
                0
            } else if (BaseUIUtil.isNegativeValue(value)) {
                R.drawable.impact_quotes_negative
            } else {
                R.drawable.impact_quotes_positive
            }
        }

        override fun getRecordText(record: Record?): String {
            // A missing record yields an empty string rather than null.
            return if (record != null) column.getValue(record) else ""
        }

        private val column: ImpactChangeColumn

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
        // The cast throws if a MarketDataEntry that is not a Record reaches this column.
        return (record as Record).getChangePercent() ?: "" // no change yet: an empty cell
    }

    override fun fieldIds(): Array<Int> {
        return arrayOf(MarketDataField.tag2)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return ChangeCellHolder(view, this, width)
    }
}
