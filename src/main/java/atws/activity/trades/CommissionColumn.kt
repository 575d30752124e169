/*
 * Defines the commission column of the trades table, with a header and one cell per trade row. The
 * constructor gives the width value, END alignment and header text. The init block picks the cell
 * and header layouts. createCell wraps each cell view in a CommissionCellHolder, whose bindData
 * writes the formatted commission text.
 */
package atws.activity.trades

import android.view.Gravity
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.ui.table.TableColumn

import app.model.ColumnItem
import resources.StringResources

import utils.OrderUiUtils

class CommissionColumn : TableColumn(
    15,
    Gravity.END,
    -1,
    StringResources.getString(R.string.COMM)),
    FieldIdsProvider {

    init {
        setState(R.layout.custom_commission_cell)
        setSortMode(R.layout.trades_new_header_cell)
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(11, 2, 41)
    }

    override fun createCell(view: View): ColumnRenderer {
        return CommissionCellHolder(
            view
        )
    }

    companion object

    class CommissionCellHolder(private val itemView: View?) : ColumnRenderer(itemView) {

        private val commissionView: TextView? = itemView?.findViewById(R.id.tvCommission)

        override fun bindData(item: ColumnItem) {
            // If the item is not a TradesTableRow or has no trade, nothing is written, and the
            // view keeps whatever text it had before.
            val row = item as? TradesTableRow
            row?.trade?.let {
                var commissionStr: CharSequence =
                    OrderUiUtils.formatCurrencyText(
                        it.accountAlias,
                        TradeFormatter.formatBid(it)
                    )

                commissionView?.apply {
                    // A star is added only when both conditions hold: the trade has zero
                    // commission and liquidityFlag is 'S'. For example, a formatted text X becomes
                    // "X*".
                    if (it.isZeroCommission) {
                        it.liquidityFlag?.takeIf { flag -> flag == 'S' }?.let {
                            commissionStr = "$commissionStr*"
                        }
                    }

                    text = commissionStr
                }
            }
        }
    }
}
