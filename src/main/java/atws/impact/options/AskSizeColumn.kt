/*
 * Supplies the ask side to the shared two-line SizeColumn cell: the ask price is the main value
 * and the ask size is the extra text. Both colors come from the theme's impact_red attribute.
 */
package atws.impact.options

import android.content.Context
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record
import app.impact.icons.MarketDataField
import app.logging.StringUtils

class AskSizeColumn(title: String, widthInDips: Int) : SizeColumn(title, widthInDips, R.string.ASK_ASK_SIZE) {

	override fun getFieldIds() = arrayOf(MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE)

	override fun getValue(record: MarketDataEntry?) = (record as Record).askPrice()

	/**
	 * The size is prefixed with "x", so a size of 5 becomes "x5". A size failing
	 * StringUtils.isNotNull yields an empty string.
	 */
	override fun getExtraText(record: MarketDataEntry) = (record as Record).askSize()
		.let { if (StringUtils.isNotNull(it)) "x$it" else "" }

	override fun getPrimaryColor(record: MarketDataEntry, context: Context) =
		BaseUIUtil.getThemeColor(context, R.attr.impact_red)

	override fun getSecondaryColor(record: MarketDataEntry, context: Context) =
		BaseUIUtil.getThemeColor(context, R.attr.impact_red)
}
