/*
 * Defines the contract column of the impact tables, using the symbol header and a zigzag
 * contract-and-info cell. Each ImpactSymbolCell describes its row by the position's cusip and
 * fills an optional holder-info line. Whether the content may wrap depends on whether that line
 * exists and has text.
 */
package atws.impact.options

import android.view.View
import android.widget.TextView
import atws.activity.portfolio.ContractDetailsColumn
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.util.BaseUIUtil
import portfolio.PortfolioRow
import resources.StringResources
import app.logging.StringUtils

class ImpactSymbolColumn(title: String?, dclId: Int) : ContractDetailsColumn(
    title,
    dclId,
    R.layout.impact_symbol_header_cell,
    R.layout.impact_contract_and_addinfo_zigzag,
    StringResources.getString(R.string.CAPITAL_CONTRACTS)
) {
    override fun applyToView(view: TextView?) {
        view?.apply {
            text = headerTitle()
            gravity = headerGravity()
        }
    }

    override fun createCell(view: View): ColumnRenderer {
        return ImpactSymbolCell(view)
    }

    inner class ImpactSymbolCell(view: View) : PositionRowHolder(view) {
        private val extPosHolderView: TextView?

        init {
            extPosHolderView = view.findViewById(R.id.ext_pos_holder)
        }

        /**
         * Returns null when the row has no position.
         */
        override fun describePosition(pRow: PortfolioRow): CharSequence? {
            return pRow.position()?.cusip
        }

        override fun onRowBound(pRow: PortfolioRow) {
            val infoText = pRow.extPosHolderText()
            // Not every cell layout has the holder view, so the text is set only when it was
            // found.
            if (extPosHolderView != null) {
                BaseUIUtil.setTextWithColorTag(extPosHolderView, infoText)
            }
            // Wrap width is turned on when the holder line is absent or its text is empty.
            BaseUIUtil.setWrapWidth(contentView(), extPosHolderView == null || StringUtils.isEmpty(infoText))
        }
    }
}
