/*
 * Shows a row's exchange in a coloured table cell: the Record contract's listing exchange, then
 * its plain exchange, or nothing. Selectable rows are blanked before the base binding runs, and
 * the base cell's symbol and indicator updates are turned into no-ops.
 */
package app.impact.table

import android.view.View
import app.logging.StringUtils
import app.model.ColumnItem
import app.model.OrderRow
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.ColoredColumnBase
import atws.shared.ui.table.ColumnRenderer
import control.Record

class ImpactExchangeColumn : BaseColumn() {

    override fun createCell(view: View?): ColumnRenderer = ExchangeHolder(view)

    class ExchangeHolder(view: View?) : ColoredColumnBase.ColoredCellBase(view) {

        override fun bindRow(row: ColumnItem) {
            // Selectable rows return before super.bindRow, so none of the base binding applies.
            // INVISIBLE keeps the cell's space, unlike the GONE used further down when no exchange
            // is found.
            if (row.isSelectable) {
                textView.visibility = View.INVISIBLE
                textView.maxLines = 1
                textView.text = ""
                return
            }
            super.bindRow(row)
        }

        override fun applyTextStyle(quotesRow: OrderRow) {
            val view = textView
            val contract = quotesRow.contract
            // For example, an empty listingExchange with a non-empty exchange shows the exchange.
            // A contract that is not a Record gives null, which hides the view.
            val listingExchange = if (contract is Record) {
                if (StringUtils.isNotEmpty(contract.listingExchange()))
                    contract.listingExchange()
                else if (StringUtils.isNotEmpty(contract.exchange()))
                    contract.exchange()
                else null
            } else null
            if (StringUtils.isNotEmpty(listingExchange)) {
                view.visibility = View.VISIBLE
                view.textDirection = View.TEXT_DIRECTION_LTR
                view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                view.text = listingExchange
            } else {
                view.text = ""
                textView.visibility = View.GONE
            }
        }

        override fun setSymbolText(charSequence: CharSequence?) {
            // do nothing
        }

        override fun setIndicator(priceIndicator: Int) {
            // do nothing
        }
    }
}
