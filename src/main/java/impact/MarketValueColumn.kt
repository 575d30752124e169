/*
 * Shows a position's underlying as centered text, using the privacy cell layout and the impact
 * header layout set in init. The view holder writes the cell text in italic for notional positions
 * and in normal style otherwise. For portfolio rows it also shows or hides the "more" icon. Record
 * rows take their text from the record's market value instead.
 */
package impact

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import control.AppType
import control.Control
import control.Record
import portfolio.Position
import portfolio.PortfolioRow
import atws.shared.ui.table.TableColumn
import resources.AndroidResources

/**
 * MarketValueColumn column.
 */
class MarketValueColumn(key: String?, width: Int) : TableColumn(key, -1, width, Gravity.CENTER, R.id.COLUMN_2, *arrayOf<String>(AndroidResources.getString(R.string.MKT_VALUE))) {
    public override fun recordText(record: Record): String {
        return record.marketValue
    }

    public override fun positionText(position: Position): String {
        return position.underlying
    }

    public override fun mktDataFields(): Array<Int> {
        return arrayOf()
    }

    /**
     * Each holder keeps this column so textForPosition can call positionText.
     */
    public override fun createViewHolder(view: View?): TableColumn.ViewHolder {
        return MarketValueViewHolder(view, this, columnId())
    }

    public override fun setupHeader(view: TextView?) {
        view?.apply {
            setText(headerText())
            gravity = columnGravity()
        }
    }

    class MarketValueViewHolder(rowView: View?, val column: MarketValueColumn, columnId: Int) : TableColumn.ViewHolder(rowView, R.id.TEXT, columnId) {
        val moreIcon: ImageView?

        init {
            // This is null when the cell layout has no MORE view, and then the icon logic in bind
            // is skipped.
            moreIcon = rowView?.findViewById(R.id.MORE)
        }

        /**
         * A null position yields an empty string.
         */
        override fun textForPosition(position: Position?): String {
            return position?.let { column.positionText(position) } ?: ""
        }

        public override fun bind(position: Int, tableRow: ColumnItem) {
            val text = getCellText(tableRow)
            if (StringUtils.isNotEmpty(text)) {
                textView().setText(text)
                // The style comes from the row's position, which positionOf must supply. Passing
                // the style both to Typeface.create and to setTypeface keeps the current family
                // and only swaps italic or normal.
                val style = if (TableColumn.positionOf(tableRow).isNotional) Typeface.ITALIC else Typeface.NORMAL
                textView().setTypeface(Typeface.create(textView().typeface, style), style)
            } else {
                // Blank text clears the view so a reused cell does not keep an earlier row's
                // value.
                textView().setText("")
            }

            if (tableRow is PortfolioRow) {
                moreIcon?.let {
                    // The row's position is only read once the auth store and app type allow the icon
                    val showMoreIcon = Control.getInstance().authStore.isEnabled() && AppType.hsbc() &&
                        (tableRow as PortfolioRow).position.let { rowPosition -> rowPosition != null && !rowPosition.hasFlagT() }
                    // GONE rather than INVISIBLE, so a hidden icon takes no space in the cell.
                    it.visibility = if(showMoreIcon) View.VISIBLE else View.GONE
                }
            }
        }
    }

    init {
        setCellLayout(R.layout.impact_privacy_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }
}
