/*
 * Describes the P&L column at R.id.COLUMN_2, using the 0x00800005 value and the P_AND_L_PLAIN
 * header string. createCell wraps each cell view in a PAndLViewHolder, which binds single trade
 * rows.
 */
package atws.activity.trades.unlimited.restore

import android.view.View
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import app.model.ColumnItem
import resources.AndroidResources

class PAndLColumn(columnId: String, index: Int) : TableColumn(columnId, index, 0x00800005, R.id.COLUMN_2, *arrayOf(AndroidResources.getString(R.string.P_AND_L_PLAIN))) {

    init {
        setState(R.layout.alrafen_row)
    }

    override fun createCell(view: View): ColumnRenderer = PAndLViewHolder(view)

    class PAndLViewHolder(view: View) : ColumnRenderer(view) {
        override fun bindData(rowData: ColumnItem?) {
            // Only TradeRow items may reach this column. Another row type, or null, makes the cast
            // throw.
            bindRow(rowData as UnlimitedTradesRow.TradeRow)
        }
        fun bindRow(row: UnlimitedTradesRow.TradeRow) {
        }
    }

}
