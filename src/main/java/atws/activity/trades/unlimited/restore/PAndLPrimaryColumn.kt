package atws.activity.trades.unlimited.restore

import android.view.View
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import app.model.ColumnItem
import resources.AndroidResources

class PAndLPrimaryColumn(columnId: String, index: Int) : TableColumn(columnId, index, 0x00800005, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.P_AND_L_PLAIN))) {

    init {
        setState(R.layout.alrafen_row)
    }

    /**
     * Each cell created for this column gets its own PAndLPrimaryViewHolder.
     */
    override fun createCell(view: View): ColumnRenderer = PAndLPrimaryViewHolder(view)

    class PAndLPrimaryViewHolder(view: View) : ColumnRenderer(view) {
        override fun bindData(rowData: ColumnItem?) {
            // Only DateHeaderRow items may reach this column, unlike PAndLColumn. Another row type, or
            // null, makes the cast throw.
            bindRow(rowData as UnlimitedTradesRow.DateHeaderRow)
        }
        fun bindRow(row: UnlimitedTradesRow.DateHeaderRow) {
        }
    }

}
