/*
 * Renders a table column whose cells show a contract symbol, turned into a symbol-and-exchange
 * spannable when the row qualifies, plus a colour-tagged extra line taken from the row's
 * description5. The column is built with Gravity.START and R.id.COLUMN_0. createCell gives each
 * cell view to ContractSymbolHolder, which does all per-row binding. The symbol comes from a
 * Record contract carried by the row when there is one, and otherwise from the row's own fields.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.model.ColumnItem
import app.model.ContractSource
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.SymbolCellBase
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import sharedtext.TextResolver
import utils.CommonUtils2

class ImpactContractColumn(columnId: String, width: Int) : TableColumn(
        columnId,
        width,
        Gravity.START,
        R.id.COLUMN_0,
        *arrayOf(TextResolver.getText())
) {

    init {
        setState(R.layout.impact_contract_and_addinfo)
        this.setSortMode(R.layout.impact_symbol_header_cell)
    }

    override fun getTitle(): String = TextResolver.getText()

    override fun createCell(view: View?): ColumnRenderer = ContractSymbolHolder(view)

    /**
     * A null view is left untouched; otherwise it takes displayText and the START gravity given to
     * the constructor.
     */
    override fun applyToView(view: TextView?) {
        view?.run {
            text = displayText
            gravity = this@ImpactContractColumn.getGravity()
        }
    }

    class ContractSymbolHolder(private val symbolView: View?) : SymbolCellBase(symbolView) {
        private val extPosView: TextView? = symbolView?.findViewById(R.id.ext_pos_holder)

        /**
         * Only rows that are TableColumn2 and not selectable get a symbol; any other row gets an
         * empty one. When a ContractSource row carries a Record contract, that record supplies the
         * symbol and the eligibility inputs. Without one, the row's own fields are used, with the
         * exchange flag forced to true and no alternate exchange.
         */
        override fun bindData(row: ColumnItem) {
            if (row is TableColumn2 && !row.isSelectable) {
                val p = row as TableColumn2
                val contract = if (row is ContractSource) row.contract else null
                var text: CharSequence?
                if (contract != null && contract is Record) {
                    text = contract.displaySymbol() ?: p.symbolOnlyString
                    if (OrderDisplayUtil.isOrderEligible(contract.exchangeFlag(),
                                    p.columnName, p.key2, contract.altExchange(), contract.extPosInfo(), contract.extraInfo(),
                                    p.isEditable())) {
                        text = OrderDisplayUtil.symbolExchangeSpannableForImpact(symbolView?.context, text,
                                p.getText(context))
                    }
                } else {
                    text = p.symbolOnlyString
                    if (OrderDisplayUtil.isOrderEligible(true,
                                    p.columnName, p.key2, null, p.description5, p.tooltip,
                                    p.isEditable())) {
                        text = OrderDisplayUtil.symbolExchangeSpannableForImpact(symbolView?.context, text,
                                p.getText(context))
                    }
                }

                extPosView?.run {
                    val description = p.description5
                    BaseUIUtil.setTextWithColorTag(this, description)
                }
                // text can still be null here when both symbol sources were null, so it goes
                // through CommonUtils2.nullToEmpty before display.
                setSymbolText(CommonUtils2.nullToEmpty(text))
            } else {
                setSymbolText("")
            }
        }
    }
}
