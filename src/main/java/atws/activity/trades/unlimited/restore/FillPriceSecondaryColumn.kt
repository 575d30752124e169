/*
 * Describes the fill price column for grouped trades. createCell wraps each cell view in a
 * FillPriceSecondaryViewHolder, which binds TradeGroupRow items instead of the single trade rows
 * that FillPriceColumn takes.
 */
package atws.activity.trades.unlimited.restore

import android.view.View
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import app.model.ColumnItem
import resources.AndroidResources

/**
 * Uses the same R.id.COLUMN_1, 0x00800005 value, FILL_PRICE_AMT_COMM header and alrafen_row layout
 * as FillPriceColumn. Only the row type accepted by its holder differs, so the two columns are
 * told apart by the rows they are given.
 */
class FillPriceSecondaryColumn(columnId: String, index: Int) : TableColumn(columnId, index, 0x00800005, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.FILL_PRICE_AMT_COMM))) {

    init {
        setState(R.layout.alrafen_row)
    }

    override fun createCell(view: View): ColumnRenderer = FillPriceSecondaryViewHolder(view)

    class FillPriceSecondaryViewHolder(view: View) : ColumnRenderer(view) {
        override fun bindData(rowData: ColumnItem?) {
            // Only TradeGroupRow items may reach this column, unlike FillPriceColumn. Another row type,
            // or null, makes the cast throw.
            bindRow(rowData as UnlimitedTradesRow.TradeGroupRow)
        }
        fun bindRow(row: UnlimitedTradesRow.TradeGroupRow) {
        }
    }

}
