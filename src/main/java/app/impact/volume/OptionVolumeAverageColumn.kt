/*
 * Defines a right-aligned table column that shows each row's OPTION_VOLUME_AVERAGE text.
 * AverageCellHolder cells get their text from the column's getValue. fieldIds names the same field
 * that getValue reads.
 */
package app.impact.volume

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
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

/**
 * Average daily option volume of the underlying, in the option scanner results.
 */
class OptionVolumeAverageColumn(columnName: String?, width: Int) :
    BaseColumn2(columnName, width, Gravity.END, R.id.COLUMN_2, StringResources.getString(R.string.OPTION_VOLUME_AVERAGE)) {

    /**
     * Cell layout, header layout and colour rule are fixed here for every instance of the column.
     */
    init {
        state = R.layout.impact_column_cell
        sortMode = R.layout.impact_table_header_cell
        colorRule = Alignment.VALUE
    }

    class AverageCellHolder(view: View?, private val column: OptionVolumeAverageColumn, width: Int) : TableCellBase(view, R.id.TEXT, width) {
        override fun isNumeric(): Boolean = true

        override fun isClickable(): Boolean = false

        /**
         * Padding comes from the indexed item and the text this row will show. It is applied
         * before the base class updates the row.
         */
        override fun updateRow(tableRow: ColumnItem?, position: Int) {
            ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(tableRow), cellView(), getCellText(tableRow))
            super.updateRow(tableRow, position)
        }

        /**
         * Null entry gives an empty cell without touching the record.
         */
        override fun getValueText(entry: MarketDataEntry?): String = if (entry != null) column.getValue(entry) else ""
    }

    /**
     * Header: a null view is ignored; otherwise its text and gravity come from the column.
     */
    override fun applyToView(id: TextView?) {
        if (id != null) {
            id.text = displayText
            id.gravity = gravity
        }
    }

    /**
     * Casting to Record throws ClassCastException for any other entry type; a missing value shows
     * as an empty string.
     */
    override fun getValue(record: MarketDataEntry): String = (record as Record).text(MarketDataField.OPTION_VOLUME_AVERAGE) ?: ""

    /**
     * The one field id here is the same constant that getValue reads.
     */
    override fun fieldIds(): Array<Int> = arrayOf(MarketDataField.OPTION_VOLUME_AVERAGE)

    override fun createCell(view: View?): ColumnRenderer = AverageCellHolder(view, this, width)
}
