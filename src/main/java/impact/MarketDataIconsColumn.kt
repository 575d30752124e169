/*
 * Renders each row's cell as icons rather than text. The renderer from createRenderer reads the
 * row's position, sets a market icon from the sector name and a flag icon from the security
 * category, then sets an effect icon from the position's market-data show mode. If any of the
 * three setters returns true, it dismisses the icon group. The column asks for two market-data
 * fields, and its header uses only the header text and column gravity.
 */
package impact

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.impact.columns.MarketDataIconsColumn.IconsCellHolder
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.rows.BaseRowItem
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.util.BaseUIUtil
import control.Record
import portfolio.Position
import atws.shared.ui.table.TableColumn

/**
 * MarketDataIconsColumn column.
 */
class MarketDataIconsColumn : TableColumn("no", -1, 95, Gravity.START, R.id.COLUMN_0, *arrayOf("")) {

    public override fun recordText(record: Record): String {
        return record.sectorName
    }

    public override fun positionText(position: Position): String {
        return position.sectorName
    }

    fun getSecurityCategory(position: Position): String{
        return position.securityCategory
    }

    public override fun mktDataFields(): Array<Int> {
        return arrayOf(MarketDataField.tag448, MarketDataField.tag450)
    }

    /**
     * No text view holder is made for this column; its cells are handled by the IconsViewHolder
     * from createRenderer.
     */
    public override fun createViewHolder(view: View?): TableColumn.ViewHolder? {
        return null
    }

    public override fun setupHeader(view: TextView?) {
        view?.apply {
            text = headerText()
            gravity = columnGravity()
        }
    }

    public override fun createRenderer(view: View?): ColumnRenderer {
        return IconsViewHolder(view, this)
    }

    class IconsViewHolder(view: View?, column: MarketDataIconsColumn) : IconsCellHolder(view, column) {

        public override fun updateIcons(tableRow: ColumnItem?) {
            // The cast throws if the row is null or not a BaseRowItem. A row with no position
            // leaves the icons as they were.
            val position = (tableRow as BaseRowItem).position
            if (position != null) {
                val isMarketIconSet = setMarketIcon((column as MarketDataIconsColumn).positionText(position))
                val flagText = (column as MarketDataIconsColumn).getSecurityCategory(position)
                // Each setter stays on the left of || so every icon is set on each update
                val iconOrColorChanged = setFlagIcon(flagText) || isMarketIconSet
                val showMode = BaseUIUtil.getMktDataShowModeForPosition(position, true)
                // setEffectIcon sits left of || so it runs even when an earlier icon already
                // changed.
                if (setEffectIcon(showMode) || iconOrColorChanged) {
                    iconGroup?.dismiss()
                }
            }
        }
    }
}
