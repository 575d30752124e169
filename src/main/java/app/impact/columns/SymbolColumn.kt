/*
 * Renders the symbol column. The cell holder fills a row only when it is a TableColumn2 that is
 * not selectable. For such a row it writes the title, which is size-formatted when the record
 * passes OrderDisplayUtil.isOrderEligible. It also writes an extra colour-tagged description and a
 * position text that shows only when the record has a position. Every other row gets an empty
 * symbol. getValueFor applies the same row test, and the cell layout depends on the app type at
 * construction.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.ui.table.SymbolCellBase
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.AppType
import control.Record
import align.Alignment
import sharedtext.TextResolver

class SymbolColumn(columnName: String?, layoutRID: Int) : TableColumn(columnName, layoutRID, Gravity.START, R.id.COLUMN_0, TextResolver.getText()), FieldIdsProvider {
    class SymbolCellHolder(view: View?) : SymbolCellBase(view) {
        override fun bindData(tableRow: ColumnItem) {
            val position = tableRow
            // Selectable rows and rows of any other type fall to the else branch and show an empty
            // symbol.
            if (position is TableColumn2 && !position.isSelectable) {
                val tcol = position as TableColumn2
                val t = tcol.title
                val r = BaseColumn2.recordOf(tableRow)
                val symbol: CharSequence
                // A record that is not a Record, or that fails the eligibility check, shows the
                // plain title.
                if (r is Record && OrderDisplayUtil.isOrderEligible(r.exchangeFlag(), tcol.columnName, tcol.key2, r.altExchange(), r.extPosInfo(), r.extraInfo(), tcol.isEditable())) {
                    symbol = OrderDisplayUtil.formatWithRelativeSize(view?.context, t, tcol.getText(context))
                } else {
                    symbol = StringUtils.notNull(t)
                }
                setSymbolText(symbol)
                val extPosTxt = tcol.getDescription5()
                // extPosHolder and posText are null when the inflated layout lacks those views.
                if (null != extPosHolder) {
                    BaseUIUtil.setTextWithColorTag(extPosHolder, extPosTxt)
                }

                if (null != posText) {
                    if (r is Record) {
                        BaseUIUtil.setVisibleOrGone(posText, r.hasPosition())
                        posText.setText(r.getPositionText())
                    } else {
                        // Without a Record there is no position to show, so the text is hidden.
                        posText.visibility = View.GONE
                    }
                }

                // The cell wraps its width only when there is no extra description to show.
                BaseUIUtil.setWrapWidth(cellView(), null == extPosHolder || StringUtils.isEmpty(extPosTxt))
            } else {
                setSymbolText("")
            }
        }

        private val view: View?
        private val extPosHolder: TextView?
        private val posText: TextView?

        init {
            this.view = view
            extPosHolder = view?.findViewById(R.id.ext_pos_holder)
            posText = view?.findViewById(R.id.pos_text)
        }
    }

    override fun applyToView(id: TextView?) {
        if (null != id) {
            id.text = displayText
            id.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> {
        // The symbol cell depends on these two market data fields.
        return arrayOf(MarketDataField.tag470, MarketDataField.tag10)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return SymbolCellHolder(view)
    }

    override fun getDisplayText(): String? {
        // The text is resolved again on every call rather than reusing the value passed to the
        // constructor.
        return TextResolver.getText()
    }

    override fun getValueFor(record: ColumnItem): Any? {
        // This uses the same test as bindData. A qualifying row yields its title as a String, and
        // every other row yields null.
        return if (record is TableColumn2 && !record.isSelectable) (java.lang.StringBuilder(StringUtils.notNull(record.title))).toString() else null
    }

    init {
        // The layout is chosen once, when the column is built.
        state = if (AppType.globalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo
        sortMode = R.layout.impact_symbol_header_cell
        colorRule = Alignment.SYMBOL
    }
}
