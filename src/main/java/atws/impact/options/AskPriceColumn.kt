/*
 * Renders the option-chain price cell, whose value depends on side(): the ask price on the buy
 * side and the bid price on the sell side. The column subscribes to both bid and ask fields, so
 * either side's price is available. bindRow takes the row's currency into subKey before the base
 * bind formats the text. It then sets a bubble background chosen from the side and the row's
 * checked state, and clears the background when the formatted text is empty.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.StringColumnBase
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.MarketDataEntry
import control.Record
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.model.OrderRow
import resources.ResourceUtils
import app.logging.StringUtils

class AskPriceColumn(
	title: String,
	widthInDips: Int
) :
	BaseColumn2(
		title,
		widthInDips,
		Gravity.CENTER,
		R.id.COLUMN_1,
		arrayOf(ResourceUtils.getString(R.string.ASK_PRICE), ResourceUtils.getString(R.string.BID_PRICE))
	) {

	init {
		cellRowLayout = R.layout.impact_change_column_cell
		headerCellRowLayout = R.layout.impact_table_header_cell
	}

	/**
	 * The holder is created once per cell view by createHolder and reused across rows, so its
	 * fields outlive a single bind.
	 */
	class AskPriceCellHolder(
		mainRowView: View?,
		val column: AskPriceColumn,
		index: Int
	) :
		StringColumnBase(mainRowView, R.id.TEXT, index) {

		/**
		 * Currency used to format the price. It is only assigned for OrderRow rows, so for other
		 * rows it keeps whatever the previous bind left.
		 */
		var subKey: String? = null

		val rowView = mainRowView
		val askColor = BaseUIUtil.themeColor(mainRowView, R.attr.impact_blue)
		val bidColor = BaseUIUtil.themeColor(mainRowView, R.attr.impact_red)
		val selectedColor = BaseUIUtil.themeColor(mainRowView, R.attr.colorOnPrimary)

		override fun getRecordText(record: Record?): String {
			// The raw price from getValue is formatted with subKey. With no record, the text is
			// empty.
			return if (record != null) OrderDisplayUtil.formatPrice(column.getValue(record), subKey) else ""
		}

		/**
		 * Returns 0, meaning no bubble, when the formatted text fails StringUtils.isNotNull.
		 * Otherwise it returns an ask bubble for the buy side and a bid bubble for any other side,
		 * each with a selected variant for checked rows.
		 */
		fun getBubbleResId(tableRow: ColumnItem) =

			if (StringUtils.isNotNull(getRecordText(BaseColumn2.recordOf(tableRow))))
				if (column.side() == ImpactOptionChainFragment.COMPANION.buyValue)
					if (tableRow.isChecked) R.drawable.impact_bubble_ask_selected else R.drawable.impact_bubble_ask
				else
					if (tableRow.isChecked) R.drawable.impact_bubble_bid_selected else R.drawable.impact_bubble_bid
			else 0

		override fun bindRow(rowIndex: Int, tableRow: ColumnItem) {
			val contract = tableRow as? OrderRow

			if (contract != null) {
				// This hard cast throws ClassCastException if an OrderRow's position is not an
				// ImpactOptionChainPersistentItem.
				val subscription = contract.position as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem

				subKey = subscription.currency
			}

			// subKey is set before this call so the text built during the base bind uses the
			// current row's currency.
			super.bindRow(rowIndex, tableRow)

			val bubbleRes = getBubbleResId(tableRow)

			// A reused cell view may carry a bubble from its previous row, so the empty case
			// removes it explicitly.
			if (bubbleRes == 0)
				cellView().setBackgroundDrawable(null)
			else
				cellView().setBackgroundResource(bubbleRes)
		}

		override fun getMinWidth(tableRow: ColumnItem) =
			if (tableRow.isChecked)
				selectedColor
			else
				if (column.side() == ImpactOptionChainFragment.COMPANION.buyValue)
					askColor
				else
					bidColor

		override fun isSelectable() = false

		override fun isActivatable() = false
	}

	override fun fillView(tv: TextView?) {
		tv?.apply {
			text = headerLabel()
			gravity = columnGravity()
		}
	}

	override fun getFieldIds(): Array<Int> {
		return arrayOf(MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE)
	}

	/**
	 * Returns an empty string when the side is neither buy nor sell, or before the quote came.
	 */
	override fun getValue(record: MarketDataEntry): String {
		// Any MarketDataEntry that is not a Record throws ClassCastException here.
		val priceRecord = record as Record
		return when (side()) {
			ImpactOptionChainFragment.COMPANION.buyValue -> priceRecord.askPrice() ?: ""
			ImpactOptionChainFragment.COMPANION.sellValue -> priceRecord.bidPrice() ?: ""
			else -> ""
		}
	}

	override fun createHolder(mainRowView: View?): ColumnRenderer {
		return AskPriceCellHolder(mainRowView, this, columnIndex())
	}
}
