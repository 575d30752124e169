/*
 * Shows the instrument column of a scanner table. For each non-selectable table row it builds a
 * symbol spannable and fills a separate line for the external position holder. The header text
 * comes from TextResolver and the column description from the INSTRUMENT string.
 */
package app.ui.select

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.model.ContractSource
import resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.SymbolCellBase
import atws.shared.ui.table.TableColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import sharedtext.TextResolver
import utils.CommonUtils2

class SymbolColumn(
    key: String,
    widthWeight: Int
) : BaseColumn2(
    key,
    widthWeight,
    Gravity.START,
    R.id.COLUMN_1,
    arrayOf(TextResolver.getText())
) {
    init {
        setCellLayout(R.layout.scanner_symbol_column)
        setHeaderLayout(R.layout.table_header_cell)
    }

    override fun applyToView(view: TextView?) {
        view?.setText(getHeaderText())
        view?.gravity = getGravity()
    }

    /**
     * Symbol, security type and external position holder are the market data fields this column
     * asks for.
     */
    override fun getFieldIds(): Array<Int> = arrayOf(
        MarketDataField.SYMBOL,
        MarketDataField.SEC_TYPE,
        MarketDataField.EXTERNAL_POSITION_HOLDER
    )

    override fun getDescription(): String = AndroidResources.getString(R.string.INSTRUMENT)

    override fun createHolder(view: View?): ColumnRenderer = ExtPositionCell(view)

    class ExtPositionCell(
        private val rowView: View?
    ) : SymbolCellBase(rowView) {

        private val extPosHolderText = rowView?.findViewById<TextView>(R.id.ext_pos_holder)

        override fun bindData(row: ColumnItem) {
            // Rows that are not TableColumn2, or are selectable, get an empty symbol instead.
            if (row is TableColumn2 && !row.isSelectable) {
                val contract = if (row is ContractSource) row.contract else null

                // The Record's own symbol wins when present; otherwise, and for any contract that
                // is not a Record, the row title is used. In every case the row's text goes in as
                // the second argument.
                val text = if (contract is Record) {
                    OrderDisplayUtil.symbolExchangeSpannableForImpact(
                        rowView?.context,
                        if (contract.symbol() != null) contract.symbol() else row.title,
                        row.getText(context)
                    )
                } else {
                    OrderDisplayUtil.symbolExchangeSpannableForImpact(
                        rowView?.context,
                        row.title,
                        row.getText(context)
                    )
                }

                setSymbolText(CommonUtils2.nullToEmpty(text))
                extPosHolderText?.let {
                    // description5 is passed through setTextWithColorTag rather than set directly,
                    // so any colour tag in it styles the holder line.
                    BaseUIUtil.setTextWithColorTag(it, row.description5)
                }
            } else {
                setSymbolText("")
            }
        }
    }
}
