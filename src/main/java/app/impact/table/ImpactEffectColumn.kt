/*
 * Defines a centered table column whose cells show an icon chosen by a record's icon key. The
 * column asks for a single market-data field and reads the key through getValueText. Each time a
 * row is bound, its cell holder turns that key into a drawable through ColumnIconRegistry. A null
 * record or an empty key clears the image.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import atws.app.R
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import control.MarketDataEntry
import control.Record
import resources.StringResources

class ImpactEffectColumn(headers: String?, actualWidth: Int) : BaseColumn2(
    headers,
    actualWidth,
    Gravity.CENTER,
    R.id.COLUMN_1,
    StringResources.getString(R.string.IMPACT_EFFECT)
) {
    /**
     * Sets the cell and header layouts. The holder looks up iconImageView and TEXT in rows built
     * from the cell layout and leaves either one null if it is absent.
     */
    init {
        setState(R.layout.impact_column_cell_icon)
        setSortMode(R.layout.impact_table_header_cell)
    }

    override fun applyToView(view: TextView?) {
        view?.run {
            text = displayText
            gravity = this@ImpactEffectColumn.getGravity()
        }
    }

    override fun createCell(rowLayout: View?): ColumnRenderer = ImpactEffectCellHolder(rowLayout, this)

    override fun getFieldIds() = arrayOf(MarketDataField.tag448)

    /**
     * Casts to Record, so passing any other MarketDataEntry throws ClassCastException.
     */
    override fun getValueText(record: MarketDataEntry): String? = (record as Record).iconKey

    class ImpactEffectCellHolder(view: View?, private val column: ImpactEffectColumn) : ColumnRenderer(view) {

        private val iconView: ImageView? = view?.findViewById(R.id.iconImageView)
        private val textView: TextView? = view?.findViewById(R.id.TEXT)

        init {
            // The text view is cleared once, at creation. Binding never writes to it, so the cell
            // shows only the icon.
            textView?.text = ""
        }

        override fun bindData(data: ColumnItem?) {
            val record = BaseColumn2.recordOf(data)
            val iconKey = if (record != null) column.getValueText(record) else null
            iconView?.run {
                // Rows with no record or an empty key get a null drawable, which removes any icon
                // set by an earlier bind of this holder.
                setImageDrawable(
                    if (StringUtils.isNotEmpty(iconKey)) {
                        ColumnIconRegistry.getDrawable(context, iconKey)
                    } else {
                        null
                    }
                )
            }
        }
    }
}
