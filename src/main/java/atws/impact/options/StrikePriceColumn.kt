/*
 * Renders the strike price column of the impact option chain. The column requests only
 * MarketDataField.tag87 and reads each record's display value. Its renderer, StrikePriceCell,
 * takes the strike and currency from the row's persistent item, not from market data. It uses the
 * market value only to pick the row background: the ask color when PositionUtils.isPositiveNumber
 * accepts the value, transparent otherwise. Cells are neither clickable nor selectable.
 */
package atws.impact.options

import resources.StringResources
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.model.OrderRow
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.MarketDataEntry
import control.Record
import portfolio.PositionUtils

/**
 * Strike price column of the impact option chain.
 */
class StrikePriceColumn(key: String?, columnWidth: Int) : BaseColumn2(
    key,
    columnWidth,
    Gravity.START,
    R.id.COLUMN_1,
    arrayOf(StringResources.getString(R.string.STRIKE_PRICE))
) {

    init {
        cellLayout = R.layout.impact_strike_price_column_cell
        headerLayout = R.layout.impact_symbol_header_cell
    }

    override fun setupHeaderView(textView: TextView?) {
        textView?.let {
            it.text = title
            it.gravity = gravity
        }
    }

    override fun getRequiredTags() = arrayOf(MarketDataField.tag87)

    override fun getCellValue(record: MarketDataEntry): String {
        // The cast assumes every entry passed in is a Record; any other MarketDataEntry throws
        // ClassCastException.
        return (record as Record).displayValue
    }

    override fun createRenderer(cell: View): ColumnRenderer {
        return StrikePriceCell(cell, this, textId)
    }

    private class StrikePriceCell(val rowView: View, val column: StrikePriceColumn, textId: Int) :
        TableCellBase(rowView, R.id.TEXT, textId) {

        private val askBackgroundColor = BaseUIUtil.getThemeColorForView(rowView, R.attr.impact_ask_background)
        private val transparentColor = StringResources.getColor(R.color.transparent_black)
        /**
         * This is resolved once, when the cell is built; if no ancestor has the CONTENT id it
         * stays null and bindPosition skips the background tint.
         */
        private val contentView = BaseUIUtil.findAncestorViewById(rowView, R.id.CONTENT)

        override fun getValueText(le: MarketDataEntry?): String {
            le?.let {
                return column.getCellValue(it)
            }
            // A null entry yields an empty string, and bindPosition passes that to its positivity
            // check.
            return ""
        }

        override fun isClickable(): Boolean {
            return false
        }

        override fun isSelectable(): Boolean {
            return false
        }

        override fun bindPosition(position: Int, item: ColumnItem?) {
            if (item is OrderRow) {
                // The cast throws if the row's position is not an ImpactOptionChainPersistentItem.
                val persistent = item.position as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem
                textView.text = OrderDisplayUtil.combineValueAndCurrency(persistent.strike, persistent.currency)

                // Both branches set a color, so a recycled cell never keeps the tint of the row it
                // showed before.
                contentView?.setBackgroundColor(
                    if (PositionUtils.isPositiveNumber(getValueText(item.marketEntry))) {
                        askBackgroundColor
                    } else {
                        transparentColor
                    }
                )
            }
        }
    }
}
