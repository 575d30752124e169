/*
 * Base for two-line quote columns. Subclasses supply a main value, extra text and two colors per
 * record. The holder writes the value into text1 and the extra text into text2, colors both, and
 * shows or hides them together based on the main value. The header cell shows the column's header
 * label with the column's gravity.
 */
package atws.impact.options

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import app.model.ColumnItem
import resources.ResourceUtils
import app.logging.StringUtils

abstract class SizeColumn(
	title: String,
	widthInDips: Int,
	titleResId: Int
) :
	BaseColumn2(title, widthInDips, Gravity.START, R.id.COLUMN_1, arrayOf(ResourceUtils.getString(titleResId))) {

	init {
		cellRowLayout = R.layout.impact_column_cell_break_even
		headerCellRowLayout = R.layout.impact_table_header_cell
	}

	class SizeCellHolder(
		mainRowView: View?,
		val column: SizeColumn,
		index: Int
	) :
		TableCellBase(mainRowView, R.id.text1, index) {

		val primaryView: TextView? = mainRowView?.findViewById(R.id.text1)
		val secondaryView: TextView? = mainRowView?.findViewById(R.id.text2)

		/**
		 * The value is shown unformatted, unlike the price columns, which pass it through
		 * formatPrice.
		 */
		override fun getValueText(record: MarketDataEntry?) =
			if (record != null) column.getValue(record) else ""

		val fgStrongColor = BaseUIUtil.themeColor(mainRowView, R.attr.impact_fg_strong)

		fun getPrimaryColorFor(tableRow: ColumnItem?) =
			BaseColumn2.recordOf(tableRow)?.let { column.getPrimaryColor(it, cellContext()) } ?: fgStrongColor

		fun getSecondaryText(tableRow: ColumnItem?) =
			BaseColumn2.recordOf(tableRow)?.let { column.getExtraText(it) } ?: ""

		fun getSecondaryColorFor(tableRow: ColumnItem?) =
			BaseColumn2.recordOf(tableRow)?.let { column.getSecondaryColor(it, cellContext()) } ?: fgStrongColor

		override fun bindRow(rowIndex: Int, tableRow: ColumnItem) {

			val value = getCellText(tableRow)
			val secondary = getSecondaryText(tableRow)

			// The colors are crossed: text1 takes getSecondaryColor and text2 takes
			// getPrimaryColor. For implied volatility, this leaves the IV in fgStrong and colors
			// the change text.
			primaryView?.apply {
				setTextColor(getSecondaryColorFor(tableRow))
			}
			secondaryView?.apply {
				setTextColor(getPrimaryColorFor(tableRow))
			}

			primaryView?.text = StringUtils.notNull(value)
			secondaryView?.text = StringUtils.notNull(secondary)

			// Both views follow the main value. For example, an empty bid price with a size of
			// "x5" hides both lines.
			BaseUIUtil.setVisibleOrGone(primaryView, StringUtils.isNotNull(value))
			BaseUIUtil.setVisibleOrGone(secondaryView, StringUtils.isNotNull(value))
		}

		override fun isSelectable() = false

		override fun isActivatable() = false
	}

	abstract fun getPrimaryColor(record: MarketDataEntry, context: Context): Int?
	abstract fun getSecondaryColor(record: MarketDataEntry, context: Context): Int?

	override fun fillView(tv: TextView?) {
		tv?.apply {
			text = headerLabel()
			gravity = columnGravity()
		}
	}

	abstract fun getExtraText(record: MarketDataEntry): String?

	override fun createHolder(mainRowView: View?): ColumnRenderer {
		return SizeCellHolder(mainRowView, this, columnIndex())
	}
}
