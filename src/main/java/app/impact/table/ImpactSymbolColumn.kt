/*
 * Renders a table column whose cells show a symbol, turned into a symbol-and-exchange spannable
 * when the row's entry qualifies, plus a colour-tagged extra line from description5. The
 * two-argument constructor fills the column name from TextResolver and delegates to the
 * three-argument one, which sets the layouts. createCell gives each cell view to SymbolHolder for
 * per-row binding.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.SymbolCellBase
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableColumn2
import atws.shared.ui.table.BaseColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import sharedtext.TextResolver

class ImpactSymbolColumn : TableColumn {
    constructor(columnId: String, i: Int) : this(columnId, i, TextResolver.getText())

    constructor(columnId: String, i: Int, columnName: String)
        : super(columnId, i, Gravity.START, R.id.COLUMN_0, *arrayOf(columnName)) {

      setState(R.layout.impact_recent_contract_and_addinfo)
      setSortMode(R.layout.impact_symbol_header_cell)
    }

    override fun getTitle(): String = TextResolver.getText()

    override fun createCell(view: View?): ColumnRenderer = SymbolHolder(view)

    override fun applyToView(view: TextView?) {
        view?.run {
            text = displayText
            gravity = this@ImpactSymbolColumn.getGravity()
        }
    }


    class SymbolHolder(private val symbolView: View?) : SymbolCellBase(symbolView) {
        private val extPosView: TextView? = symbolView?.findViewById(R.id.ext_pos_holder)

        override fun bindData(row: ColumnItem) {
            if (row is TableColumn2 && !row.isSelectable) {
                val p = row as TableColumn2
                val entry = BaseColumn2.getEntry(row)
                val s = p.symbolOnlyString
                // Eligibility is tested only for a Record entry, using its exchange flag,
                // alternate exchange, ext-pos and extra info. Any other entry falls through to the
                // plain symbolOnlyString.
                if (entry is Record && OrderDisplayUtil.isOrderEligible(entry.exchangeFlag(),
                                p.columnName, p.key2, entry.altExchange(), entry.extPosInfo(), entry.extraInfo(),
                                p.isEditable())) {
                    val sequence = OrderDisplayUtil.symbolExchangeSpannableForImpact(symbolView?.context, s, p.getText(context))
                    setSymbolText(sequence)
                } else {
                    setSymbolText(StringUtils.notNull(s))
                }

                extPosView?.run {
                    val description = p.description5
                    BaseUIUtil.setTextWithColorTag(this, description)
                }
            } else {
                // Non-TableColumn2 and selectable rows clear both the symbol and the extra line,
                // so no text from a row this holder showed earlier remains.
                setSymbolText("")
                extPosView?.text = ""
            }
        }
    }
}
