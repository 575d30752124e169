/*
 * Holds chart redirect target fields read from JSON through Gson, with JSON keys mapped to
 * properties by SerializedName.
 */
package chart.redirect

import app.logging.StringUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ChartRedirectData(
    @SerializedName("conid") val conId: Int,
    @SerializedName("secType") val secType: String,
    @SerializedName("tradingExchange") val tradingExchange: String,
    @SerializedName("symbol") val symbol: String? = null
) {
    /**
     * getConid and getSecTypeCode expose conId and secType under these getter names.
     */
    fun getConid(): Int = conId

    fun getSecTypeCode(): String = secType

    companion object {
        @JvmStatic
        fun parse(json: String?): ChartRedirectData? =
            if (StringUtils.isNotEmpty(json)) Gson().fromJson(json, ChartRedirectData::class.java) else null
    }
}
