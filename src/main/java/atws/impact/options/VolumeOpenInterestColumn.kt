/*
 * Size column that shows volume as its main text and open interest as extra text, and sorts on
 * volume and then open interest; it supplies no primary or secondary color.
 */
package atws.impact.options

import android.content.Context
import app.impact.icons.MarketDataField
import atws.app.R
import control.MarketDataEntry
import control.Record

class VolumeOpenInterestColumn(className: String, order: Int) : SizeColumn(className, order, R.string.VOL_OP_INT) {

    /**
     * Both text getters cast to Record, so a null or a non-Record entry throws.
     */
    override fun getDisplayValue(record: MarketDataEntry?): String? = (record as Record).volumeText()
    override fun getExtraText(record: MarketDataEntry): String? = (record as Record).openInterestText()

    override fun getSortFields(): Array<Int?> = arrayOf<Int?>(MarketDataField.VOLUME, MarketDataField.OPEN_INTEREST)

    override fun getPrimaryColor(record: MarketDataEntry, context: Context): Nothing? = null // TODO volume color and OI color
    override fun getSecondaryColor(record: MarketDataEntry, context: Context): Nothing? = null
}
