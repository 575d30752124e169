/*
 * Describes the date column of the unlimited trades table. It is built like AccountColumn, with
 * the same 0x00800003 value, R.id.COLUMN_0 view id and alrafen_row layout, but with a DATE header
 * string. createCell wraps each cell view in a DateViewHolder, which accepts only date header
 * rows.
 */
package atws.activity.trades.unlimited.restore

import android.view.View
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import app.model.ColumnItem
import resources.AndroidResources

class DateColumn(columnId: String, index: Int) : TableColumn(columnId, index, 0x00800003, R.id.COLUMN_0, *arrayOf(AndroidResources.getString(R.string.DATE))) {

    init {
        setState(R.layout.alrafen_row)
    }

    override fun createCell(view: View): ColumnRenderer = DateViewHolder(view)

    class DateViewHolder(view: View) : ColumnRenderer(view) {
        override fun bindData(rowData: ColumnItem?) {
            // Only DateHeaderRow items may reach this column. Another row type, or null, makes the cast
            // throw.
            bindRow(rowData as UnlimitedTradesRow.DateHeaderRow)
        }
        fun bindRow(row: UnlimitedTradesRow.DateHeaderRow) {
        }
    }

}
