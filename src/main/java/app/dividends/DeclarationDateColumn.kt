/*
 * A table column that shows each dividend row's declaration date. Construction sets the column's
 * cell and header layouts. Each cell it creates reads the date from a DividendItem row.
 */
package app.dividends

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TextCellViewHolder
import resources.ResourceUtils

class DeclarationDateColumn : TableColumn("idh.dd", 34, Gravity.START, R.id.COLUMN_0, *arrayOf(ResourceUtils.getString(R.string.DECLARATION_DATE))) {
    init {
        setState(R.layout.impact_dividend_declaration_date_cell)
        setSortMode(R.layout.impact_dividend_symbol_header_cell)
    }

    /**
     * Copies the column's display text and gravity onto the given view, and does nothing when the
     * view is null.
     */
    override fun applyToView(view: TextView?) {
        if (null != view) {
            view.text = displayText
            view.gravity = gravity
        }
    }

    override fun createCell(view: View): ColumnRenderer {
        return DeclarationDateHolder(view)
    }

    class DeclarationDateHolder(rootView: View) : TextCellViewHolder(rootView, R.id.TEXT) {

        /**
         * A null row, or a row that is not a DividendItem, gives null text instead of failing the
         * cast.
         */
        override fun buildText(e: ColumnItem?): String? = (e as? DividendItem)?.getDeclarationDate()
    }
}
