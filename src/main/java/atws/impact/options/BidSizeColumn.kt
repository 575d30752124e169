/*
 * Supplies the bid side to the shared two-line SizeColumn cell: the bid price is the main value
 * and the bid size is the extra text. Both colors come from the theme's impact_blue attribute.
 */
package atws.impact.options

import android.content.Context
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record
import app.impact.icons.MarketDataField
import app.logging.StringUtils

class BidSizeColumn(title: String, widthInDips: Int) : SizeColumn(title, widthInDips, R.string.BID_BID_SIZE) {

	override fun getFieldIds() = arrayOf(MarketDataField.BID_PRICE, MarketDataField.BID_SIZE)

	override fun getValue(record: MarketDataEntry?) = (record as Record).bidPrice()

	/**
	 * The size is prefixed with "x", so a size of 12 becomes "x12". A size failing
	 * StringUtils.isNotNull yields an empty string.
	 */
	override fun getExtraText(record: MarketDataEntry) = (record as Record).bidSize()
		.let { if (StringUtils.isNotNull(it)) "x$it" else "" }

	override fun getPrimaryColor(record: MarketDataEntry, context: Context) =
		BaseUIUtil.getThemeColor(context, R.attr.impact_blue)

	override fun getSecondaryColor(record: MarketDataEntry, context: Context) =
		BaseUIUtil.getThemeColor(context, R.attr.impact_blue)
}
