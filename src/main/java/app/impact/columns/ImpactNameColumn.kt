package app.impact.columns

import android.view.View
import app.logging.StringUtils
import app.model.ColumnItem
import app.model.OrderRow
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.ColoredColumnBase
import atws.shared.ui.table.ColumnRenderer
import control.Record

/**
 * Extra line of a search or watchlist row: the company name of the contract, hidden when the
 * contract has none.
 */
class ImpactNameColumn : BaseColumn() {

    override fun createCell(view: View?): ColumnRenderer = NameHolder(view)

    class NameHolder(view: View?) : ColoredColumnBase.ColoredCellBase(view) {

        // Only the name is shown: the symbol, label and colours of the base cell don't apply to
        // this line.
        override fun bindValue(item: ColumnItem) {
            // Selectable rows (section headers and the like) keep the space but show nothing.
            if (item !is OrderRow || item.isSelectable) {
                titleView.visibility = View.INVISIBLE
                titleView.text = ""
                return
            }
            applyTextStyle(item)
        }

        override fun applyTextStyle(row: OrderRow) {
            val contract = row.contract
            val name = if (contract is Record) contract.companyName() else null
            if (StringUtils.isNotEmpty(name)) {
                titleView.visibility = View.VISIBLE
                titleView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                titleView.text = name
            } else {
                titleView.text = ""
                titleView.visibility = View.GONE
            }
        }
    }
}
