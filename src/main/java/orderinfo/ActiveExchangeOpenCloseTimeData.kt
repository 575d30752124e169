/*
 * Models an exchange's active session hours as Gson parses them from JSON. One
 * ExchangeSessionHours object holds four HoursData entries (market, extended, overnight and
 * next-day overnight), each with a time zone, an open string and a close string. The JSON names
 * come from the SerializedName annotations. Each class defines value equality, hashCode and
 * toString over all its fields, so two parsed results compare equal when every nested string
 * matches.
 */
package orderinfo

import app.logging.StringUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Stores the active session opening and closing times
 * for all of the possible trading sessions
 */
class ActiveExchangeOpenCloseTimeData(
    @SerializedName("exchange_session_hours")
    val exchangeSessionHours: ExchangeSessionHours
) {

    class HoursData(
        @SerializedName("tz")
        val timeZone: String,

        @SerializedName("close")
        val closeTime: String,

        @SerializedName("open")
        val openTime: String
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HoursData) return false

            if (timeZone != other.timeZone) return false
            if (closeTime != other.closeTime) return false
            if (openTime != other.openTime) return false

            return true
        }

        /**
         * Folds field hashes with multiplier 31 in declaration order; if the three string hashes
         * were 1, 2 and 3, the result would be (31*1+2)*31+3 = 1026.
         */
        override fun hashCode(): Int {
            var result = timeZone.hashCode()
            result = 31 * result + closeTime.hashCode()
            result = 31 * result + openTime.hashCode()
            return result
        }

        override fun toString(): String {
            return "HoursData(timeZone=$timeZone, closeTime=$closeTime, openTime=$openTime)"
        }
    }

    class ExchangeSessionHours(
        @SerializedName("market_hours")
        val marketHours: HoursData,

        @SerializedName("overnight_next_day_hours")
        val nextDayHours: HoursData,

        @SerializedName("extended_hours")
        val extendedHours: HoursData,

        @SerializedName("overnight_hours")
        val overnightHours: HoursData
    ) {

        /**
         * Equality delegates to HoursData.equals for each of the four sessions, so it compares
         * strings rather than object identity.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExchangeSessionHours) return false

            if (marketHours != other.marketHours) return false
            if (nextDayHours != other.nextDayHours) return false
            if (extendedHours != other.extendedHours) return false
            if (overnightHours != other.overnightHours) return false

            return true
        }

        override fun hashCode(): Int {
            var result = marketHours.hashCode()
            result = 31 * result + nextDayHours.hashCode()
            result = 31 * result + extendedHours.hashCode()
            result = 31 * result + overnightHours.hashCode()
            return result
        }

        override fun toString(): String {
            return "ExchangeSessionHours(marketHours=$marketHours, nextDayHours=$nextDayHours, extendedHours=$extendedHours, overnightHours=$overnightHours)"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveExchangeOpenCloseTimeData) return false

        if (exchangeSessionHours != other.exchangeSessionHours) return false

        return true
    }

    override fun hashCode(): Int {
        return exchangeSessionHours.hashCode()
    }

    override fun toString(): String {
        return "ActiveExchangeOpenCloseTimeData(exchangeSessionHours=$exchangeSessionHours)"
    }

    companion object {
        /**
         * JvmStatic lets Java callers invoke parse directly on the class.
         */
        @JvmStatic
        fun parse(json: String?): ActiveExchangeOpenCloseTimeData? {
            // Input that StringUtils.isNotEmpty rejects returns null without calling Gson;
            // anything else goes to Gson.fromJson, which throws on malformed JSON.
            return if (StringUtils.isNotEmpty(json)) {
                Gson().fromJson(json, ActiveExchangeOpenCloseTimeData::class.java)
            } else null
        }
    }
}
