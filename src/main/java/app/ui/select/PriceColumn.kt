/*
 * Draws a price column: the last price sits in a rounded chip filled with a trend colour, and
 * below it the change and change percent. The column builds both strings from the record, and each
 * cell reads them back through the column on bind. The cell then picks placeholders or real values
 * by the row's alignment code and whether data may be shown. The chip drawable belongs to the cell
 * and every branch of bindPosition refills it, so a reused cell never keeps the previous row's
 * colour.
 */
package app.ui.select

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.impact.icons.MarketDataField
import align.Alignment
import app.logging.StringUtils
import app.model.ColumnItem
import resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.BaseCell
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.MarketDataEntry
import control.Record

class PriceColumn(
    key: String,
    widthWeight: Int
) : BaseColumn2(
    key,
    widthWeight,
    Gravity.END,
    R.id.COLUMN_3,
    arrayOf(AndroidResources.getString(R.string.PRICE))
) {
    init {
        setCellLayout(R.layout.column_cell_double_noprivacy)
        setHeaderLayout(R.layout.table_header_cell_scanner)
        
        // Decimal alignment is paired with the applyDecimalPadding call in PriceCell.bindPosition.
        setAlignment(Alignment.DECIMAL)
    }

    override fun bindHeader(view: TextView?) {
        view?.setText(headerText())
        view?.gravity = gravity()
    }

    override fun mktDataFields(): Array<Int?> = arrayOf(
        MarketDataField.LAST_PRICE,
        MarketDataField.CHANGE,
        MarketDataField.CHANGE_PERCENT
    )

    override fun valueText(record: MarketDataEntry): String =
        (record as Record).lastPrice() ?: ""

    /**
     * Joins change and percent with a space; for example, change "1.25" and percent "0.8%" give
     * "1.25 (0.8%)", while an empty percent gives "1.25 " with a trailing space. The cast throws
     * if the entry is not a Record.
     */
    fun getPriceText(record: MarketDataEntry): String {
        val r = record as Record

        val price = r.change()
        val delta = r.changePercent()

        val decoration =
            if (StringUtils.isNotEmpty(delta)) "($delta)"
            else ""

        return "${StringUtils.notNull(price)} $decoration"
    }

    override fun createRenderer(view: View?): ColumnRenderer =
        PriceCell(view, this, cellMode())

    class PriceCell(
        private val rowView: View?,
        private val column: PriceColumn,
        id: Int
    ) : TableCellBase(rowView, R.id.text1, id) {

        // Only the rounded corner radius, from the tooltip_corner dimension, is fixed here; the
        // fill colour is set on each bind.
        private val background = MaterialShapeDrawable(
            ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(0, AndroidResources.getDimension(R.dimen.tooltip_corner).toFloat())
                .build()
        )

        private val primaryText = rowView?.findViewById<TextView>(R.id.text1)
        private val secondaryText = rowView?.findViewById<TextView>(R.id.text2)

        // The inverse foreground colour is set once, because the chip's fill, not the text colour,
        // carries the trend.
        init {
            primaryText?.apply {
                ViewCompat.setBackground(this, this@PriceCell.background)
                setTextColor(BaseUIUtil.getThemeColorForView(this, R.attr.fg_inverse))
            }
        }

        override fun getValueText(record: MarketDataEntry?): String =
            record?.let { column.valueText(it) }.orEmpty()

        fun getPriceFromRow(row: ColumnItem?): String =
            BaseColumn2.recordOf(row)?.let { column.getPriceText(it) }.orEmpty()

        override fun bindPosition(position: Int, row: ColumnItem) {

            val alignment = getCellAlignment(row)
            val text = getCellText(row)
            // This local shadows the secondaryText view field, which is why the view is reached as
            // this.secondaryText below.
            val secondaryText = getPriceFromRow(row)

            // The colour is worked out from the change line, not the price, and is then used both
            // for the chip fill and for the change text.
            val color = if (BaseUIUtil.isNonNumericPrice(secondaryText)) {
                BaseUIUtil.getThemeColor(cellContext(), R.attr.secondary_text)
            } else {
                BaseUIUtil.getColorForTrend(secondaryText, alignment == 6, cellContext())
            }

            when {
                // Code 2 shows placeholders only when canShowData() is false; with data allowed it
                // falls through to the normal branch. Both placeholder branches use the
                // transparent fill.
                alignment == 2 && !canShowData() -> {
                    primaryText?.text = "???"
                    this.secondaryText?.text = "-.--(-.--%)"
                    background.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
                }

                alignment == 4 -> {
                    primaryText?.text = "-"
                    this.secondaryText?.text = "-.--(-.--%)"
                    background.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
                }

                else -> {
                    ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(row), primaryText, text)

                    // An empty price gets the transparent fill instead of the trend colour.
                    if (StringUtils.isNotEmpty(text)) {
                        background.setFillColor(ColorStateList.valueOf(color))
                    } else {
                        background.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
                    }

                    this.secondaryText?.setTextColor(color)

                    primaryText?.text =
                        if (StringUtils.isNotNull(text)) text else "-"
                    this.secondaryText?.text =
                        if (StringUtils.isNotNull(secondaryText)) secondaryText
                        else "-.--(-.--%)"
                }
            }
        }
    }
}
