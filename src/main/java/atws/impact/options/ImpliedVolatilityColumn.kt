/*
 * Feeds implied volatility into the two-line SizeColumn cell: the IV is the main value and the IV
 * change is the extra text. getPrimaryColor derives a color from the change text through
 * getColorByString. getSecondaryColor returns null, which SizeCellHolder replaces with the
 * fgStrong theme color.
 */
package atws.impact.options

import android.content.Context
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record
import app.impact.icons.MarketDataField

class ImpliedVolatilityColumn(title: String, widthInDips: Int) : SizeColumn(title, widthInDips, R.string.IV_IV_CHG) {

	override fun getFieldIds() = arrayOf(MarketDataField.IMPLIED_VOLATILITY, MarketDataField.IV_CHANGE)

	override fun getValue(record: MarketDataEntry?) = (record as Record).impliedVolatility()

	override fun getExtraText(record: MarketDataEntry) = (record as Record).ivChange()

	override fun getPrimaryColor(record: MarketDataEntry, context: Context) =
		BaseUIUtil.getColorByString(getExtraText(record), context)

	override fun getSecondaryColor(record: MarketDataEntry, context: Context) = null
}
