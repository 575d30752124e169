/*
 * Defines a two-line option-table column. The top line shows a position's status text, or a
 * record's last price. The bottom line shows the position's formatPattern label, in one color when
 * that label is exactly "ITM" and another otherwise. LastCellHolder fetches both strings back
 * through its owning column, so getPositionText and getPositionLabel decide what every cell of
 * this column shows.
 */
package atws.impact.options

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.BaseCell
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.BaseUIUtil
import atws.shared.ui.table.TableColumn
import control.Record
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import portfolio.Position
import resources.StringResources
import app.logging.StringUtils

class ImpactOptionLastColumn(title: String?, dclId: Int) :
    TableColumn(
        title,
        dclId,
        R.id.COLUMN_1,
        *arrayOf(StringResources.getString(R.string.LAST))) {

    init {
        // The double-cell layout must provide both R.id.text1 and R.id.text2 for LastCellHolder to
        // fill both lines; a missing view leaves that line unset.
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun applyToView(view: TextView?) {
        view?.apply {
            text = headerTitle()
            gravity = headerGravity()
        }
    }

    override fun createViewHolder(view: View?): TableColumn.CellHolder {
        return LastCellHolder(view, this, cellGravity())
    }

    class LastCellHolder(view: View?, val column: ImpactOptionLastColumn, gravity: Int) :
        TableColumn.CellHolder(view, R.id.text1, gravity) {
        /**
         * Both views are looked up once per holder; either may be null, and bindRow then skips
         * that line.
         */
        private val primaryTextView = (view?.findViewById<View>(R.id.text1) as AdjustableTextView?)
        private val secondaryTextView = (view?.findViewById<View>(R.id.text2) as AdjustableTextView?)

        override fun getText(position: Position?): String {
            return position?.let {
                column.getPositionText(it)
            } ?: ""
        }

        /**
         * Resolves the row's position and asks the column for its label; a row without a position
         * yields "", which also takes the non-ITM color.
         */
        private fun getSecondaryText(tableRow: ColumnItem): String {
            return column.let {
                TableColumn.positionOf(tableRow)?.let<Position, String>(column::getPositionLabel) ?: ""
            }
        }

        override fun bindRow(index: Int, tableRow: ColumnItem) {
            // Padding is computed from the same cell text before it is assigned, so decimal points
            // line up across rows.
            ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(tableRow), primaryTextView, cellText(tableRow))

            primaryTextView?.let {
                it.text = StringUtils.notNull(cellText(tableRow))
            }

            // The color key is "1" only when the label equals "ITM" exactly, otherwise "-1";
            // getColorByString falls back to defaultColor().
            secondaryTextView?.also {
                it.setTextColor(BaseUIUtil.getColorByString(getSecondaryText(tableRow).takeIf { value ->
                    value == "ITM"
                }?.let { "1" } ?: "-1", defaultColor()))
            }

            secondaryTextView?.let {
                it.text = StringUtils.notNull(getSecondaryText(tableRow))
            }
        }
    }

    override fun getRecordText(record: Record): String {
        return record.lastPrice()
    }

    override fun getPositionText(position: Position): String {
        return position.getStatusText()
    }

    /**
     * Rows sort by these two market data fields, in this order.
     */
    override fun getSortKeys(): Array<Int> {
        return arrayOf(MarketDataField.tag0, MarketDataField.tag87)
    }

    fun getPositionLabel(position: Position): String {
        return position.formatPattern
    }
}
