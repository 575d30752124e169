/*
 * Shows the break-even price for the column's side in two stacked text views. The upper text is
 * the side's break-even value formatted with the row's currency, and the lower text is the side's
 * secondary break-even value, shown unformatted. The column subscribes to today and expiration
 * break-even fields, their model variants, and the exercise price. Its holder overrides bindRow
 * without calling the base implementation, writing both views directly.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableCellBase
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.MarketDataEntry
import control.Record
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.model.OrderRow
import resources.ResourceUtils
import app.logging.StringUtils

class BreakEvenColumn(
	title: String,
	widthInDips: Int
) :
	BaseColumn2(
		title,
		widthInDips,
		Gravity.START,
		R.id.COLUMN_1,
		arrayOf(ResourceUtils.getString(R.string.BREAK_EVEN), ResourceUtils.getString(R.string.BREAK_EVEN))
	) {

	init {
		cellRowLayout = R.layout.impact_column_cell_break_even
		headerCellRowLayout = R.layout.impact_table_header_cell
	}

	class BreakEvenCellHolder(
		mainRowView: View?,
		val column: BreakEvenColumn,
		index: Int
	) :
		TableCellBase(mainRowView, R.id.text1, index) {

		/**
		 * Currency for formatting the primary value. It is only refreshed for OrderRow rows, so
		 * other rows reuse the last bound currency.
		 */
		var subKey: String? = null
		val primaryView: TextView? = mainRowView?.findViewById(R.id.text1)
		val secondaryView: TextView? = mainRowView?.findViewById(R.id.text2)

		/**
		 * Only the primary value goes through formatPrice with subKey. The secondary text is used
		 * as returned.
		 */
		override fun getValueText(record: MarketDataEntry?) =
			if (record != null) OrderDisplayUtil.formatPrice(column.getValue(record), subKey) else ""

		fun getSecondaryText(tableRow: ColumnItem?) =
			BaseColumn2.recordOf(tableRow)?.let { column.getSecondaryValue(it) } ?: ""

		override fun bindRow(rowIndex: Int, tableRow: ColumnItem) {
			val contract = tableRow as? OrderRow

			if (contract != null) {
				// This hard cast throws ClassCastException if an OrderRow's position is not an
				// ImpactOptionChainPersistentItem.
				val subscription = contract.position as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem

				subKey = subscription.currency
			}

			// subKey is assigned above because getValueText reads it when the cell text is built.
			val value = getCellText(tableRow)
			val secondary = getSecondaryText(tableRow)

			primaryView?.text = StringUtils.notNull(value)
			secondaryView?.text = StringUtils.notNull(secondary)

			// Both views follow the primary value. When the primary value is empty, the secondary
			// view is hidden too. When the primary value is present, the secondary view is shown
			// even with empty text.
			BaseUIUtil.setVisibleOrGone(primaryView, StringUtils.isNotNull(value))
			BaseUIUtil.setVisibleOrGone(secondaryView, StringUtils.isNotNull(value))
		}
	}

	override fun fillView(tv: TextView?) {
		tv?.apply {
			text = headerLabel()
			gravity = columnGravity()
		}
	}

	override fun getFieldIds() =
		arrayOf(
			MarketDataField.FD_BREAK_EVEN_TODAY,
			MarketDataField.FD_BREAK_EVEN_TODAY_MODEL,
			MarketDataField.FD_BREAK_EVEN_EXPIRATION,
			MarketDataField.FD_BREAK_EVEN_EXPIRATION_MODEL,
			MarketDataField.FD_OPTION_EXERCISE_PRICE
		)

	/**
	 * Sides other than buy or sell give an empty string, which hides both views in bindRow.
	 */
	override fun getValue(record: MarketDataEntry): String {
		val priceRecord = record as Record
		return when (side()) {
			ImpactOptionChainFragment.COMPANION.buyValue -> priceRecord.breakEvenBuy()
			ImpactOptionChainFragment.COMPANION.sellValue -> priceRecord.breakEvenSell()
			else -> ""
		}
	}

	fun getSecondaryValue(record: MarketDataEntry): String {
		val priceRecord = record as Record
		return when (side()) {
			ImpactOptionChainFragment.COMPANION.buyValue -> priceRecord.breakEvenBuySecondary()
			ImpactOptionChainFragment.COMPANION.sellValue -> priceRecord.breakEvenSellSecondary()
			else -> ""
		}
	}

	override fun createHolder(mainRowView: View?): ColumnRenderer {
		return BreakEvenCellHolder(mainRowView, this, columnIndex())
	}
}
