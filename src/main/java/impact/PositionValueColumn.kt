/*
 * Shows two lines per cell, the position text and the position quantity, in a double-line cell
 * layout. positionText builds the first line from the underlying and either the common ZalbeVio
 * holderId or the commodity name. During bind, the view holder gets the cell style and text color
 * and applies decimal padding to the value view. It then colors both views when they are
 * PrivacyModeTextView and sets both texts. While an accessibility service is active it also gives
 * the row a spoken description joining the value and quantity labels.
 */
package impact

import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.BaseCell
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.AccessibilityHelper
import control.Control
import control.Record
import portfolio.Position
import atws.shared.ui.table.TableColumn
import resources.AndroidResources
import zalbevio.ZalbeVioType

/**
 * PositionValueColumn column.
 */
class PositionValueColumn(key: String?, width: Int) : TableColumn(key, width, R.id.COLUMN_1, *arrayOf<String>(AndroidResources.getString(R.string.IMPACT_VALUE_POS))) {
    public override fun recordText(record: Record): String {
        return record.marketValue
    }

    /**
     * Empty when there is no underlying. With underlying "ABC", a common ZalbeVio holderId "H"
     * gives "HABC" with no separator; failing that, commodity name "Gold" gives "ABC Gold";
     * otherwise just "ABC".
     */
    public override fun positionText(position: Position): String {
        val text = position.underlying ?: return ""
        // The common ZalbeVio is looked up from the Control singleton on every call, so a holderId
        // set later applies on the next bind.
        val commonZalbeVio = Control.getInstance().getZalbeVio(ZalbeVioType.COMMON)
        return commonZalbeVio?.holderId?.let { holderId -> holderId + text }
            ?: position.commodityName?.let { commodityName -> text + ' ' + commodityName } ?: text
    }

    fun getQuantity(position: Position): String {
        return position.positionQuantity
    }

    public override fun mktDataFields(): Array<Int> {
        // Three market-data fields are requested for this column.
        return arrayOf(MarketDataField.tag11, MarketDataField.tag45, MarketDataField.tag162)
    }

    public override fun createViewHolder(view: View?): TableColumn.ViewHolder {
        return PositionValueViewHolder(view, this, columnId())
    }

    public override fun setupHeader(view: TextView?) {
        view?.apply {
            text = headerText()
            gravity = columnGravity()
            AccessibilityHelper.postSetButtonRoleDelegate(this)
            // Screen readers hear "Position value/Position quantity" for the header instead of its
            // visible text.
            contentDescription = AndroidResources.getString(R.string.POSITION_VALUE) + "/" + AndroidResources.getString(R.string.POSITION_QUANTITY)
        }
    }

    class PositionValueViewHolder(rowView: View?, val column: PositionValueColumn, columnId: Int) : TableColumn.ViewHolder(rowView, R.id.text1, columnId) {
        /**
         * The row view is kept so bind can read its context and set its content description.
         */
        val rowView = rowView
        /**
         * The value view uses the same text1 id the base holder is given as its text view.
         */
        val valueView: AdjustableTextView? = rowView?.findViewById(R.id.text1)
        val quantityView: AdjustableTextView? = rowView?.findViewById(R.id.text2)

        override fun textForPosition(position: Position?): String {
            return position?.let { column.positionText(position) } ?: ""
        }

        fun buildContentDescription(tableRow: ColumnItem?): String {
            // The result reads as "<value label> <cell text> <quantity label> <quantity>", with
            // single spaces between parts.
            val accessibilityValueColumn = AndroidResources.getString(R.string.POSITION_VALUE) + " " + getCellText(tableRow)
            val accessibilityQuantityColumn = AndroidResources.getString(R.string.POSITION_QUANTITY) + " " + getQuantityText(tableRow)
            return "$accessibilityValueColumn $accessibilityQuantityColumn"
        }

        fun getQuantityText(tableRow: ColumnItem?): String {
            // No position gives an empty quantity.
            val position = TableColumn.positionOf(tableRow)
            return position?.let { column.getQuantity(position) } ?: ""
        }

        public override fun bind(position: Int, tableRow: ColumnItem) {
            val style = getCellStyle(tableRow)
            val textColor = getTextColor(tableRow, style)
            // Decimal padding is applied to the value view from the same cell text that is set
            // just after.
            ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(tableRow), valueView, getCellText(tableRow))
            (valueView as? PrivacyModeTextView)?.also { it.setTextColor(textColor) }
            (quantityView as? PrivacyModeTextView)?.also { it.setTextColor(textColor) }
            valueView?.text = StringUtils.safeText(getCellText(tableRow))
            quantityView?.text = StringUtils.safeText(getQuantityText(tableRow))
            // The description is only built while an accessibility service is active.
            if (AccessibilityHelper.isAccessibilityServiceActive(rowView?.context)) {
                rowView?.apply {
                    contentDescription = buildContentDescription(tableRow)
                }
            }
        }
    }

    init {
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }
}
