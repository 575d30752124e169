/*
 * Converts order condition data between the stored OrderConditionParam and an editable form for
 * the UI. Only time is reshaped. The stored form keeps one UTC epoch millis value, while the UI
 * form splits it into a local date and time in the contract's time zone, named by
 * contractTimeZoneString. Every other field is copied one to one under its other name, in both
 * directions.
 */
package atws.activity.orders.orderconditions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Used by UI to display
 */
data class UIOrderConditionParam(
        var conditionCondIdEx: String? = null,
        var valueOp: String? = null,
        var price: Double? = null,

        var triggerMethodId: String? = null,
        var changePercent: Double? = null,
        var volume: Int? = null,
        var shortableShares: Int? = null,
        var feeRatePercent: Double? = null,
        var dailyPnl: Int? = null,
        var marginCushionPercent: Int? = null,

        var date: LocalDate? = null,
        var time: LocalTime? = null,
        var contractTimeZoneString: String,
        var tradeSymbol: String? = null,
        var tradeExchange: String? = null,
        var tradeSecType: String? = null
) {
    companion object {

        fun toUiParam(orderConditionParam: OrderConditionParam, contractTimeZoneString: String): UIOrderConditionParam {
            // When the millis are null, date and time both stay null. Otherwise the instant is
            // shown in the contract zone: with zone "UTC", 1500 millis becomes date 1970-01-01 and
            // time 00:00:01.500. ZoneId.of throws for a zone string it cannot parse.
            val contractTime: ZonedDateTime? = orderConditionParam.utcEpochMillis?.let {
                Instant.ofEpochMilli(it).atZone(ZoneId.of(contractTimeZoneString))
            }
            return UIOrderConditionParam(
                    conditionCondIdEx = orderConditionParam.conidEx,
                    valueOp = orderConditionParam.valueOp,
                    price = orderConditionParam.price,
                    triggerMethodId = orderConditionParam.triggerMethod,
                    changePercent = orderConditionParam.changePct,
                    volume = orderConditionParam.volume,
                    shortableShares = orderConditionParam.shortShares,
                    feeRatePercent = orderConditionParam.feeRatePct,
                    dailyPnl = orderConditionParam.dailyPnl,
                    marginCushionPercent = orderConditionParam.marginCushionPct,
                    date = contractTime?.toLocalDate(),
                    time = contractTime?.toLocalTime(),
                    contractTimeZoneString = contractTimeZoneString,
                    tradeSymbol = orderConditionParam.tradeSymbol,
                    tradeExchange = orderConditionParam.tradeExchange,
                    tradeSecType = orderConditionParam.tradeSecType
            )
        }

        fun toOrderConditionParam(uiOrderConditionParam: UIOrderConditionParam): OrderConditionParam {
            // A time is sent only when both date and time are set. Either one alone is dropped and
            // becomes null.
            val utcEpochMillis: Long? = if (uiOrderConditionParam.date == null || uiOrderConditionParam.time == null) {
                null
            } else {
                // Date and time are read as wall-clock time in the contract zone. A time skipped
                // by a clock change is moved later, and an ambiguous one takes the earlier offset.
                // toEpochSecond drops fractions of a second, so 1500 millis passed through
                // toUiParam and back come out as 1000.
                ZonedDateTime.of(uiOrderConditionParam.date,
                        uiOrderConditionParam.time,
                        ZoneId.of(uiOrderConditionParam.contractTimeZoneString))
                        .withZoneSameInstant(ZoneId.of("UTC")).toEpochSecond() * 1000
            }

            return OrderConditionParam(
                    conidEx = uiOrderConditionParam.conditionCondIdEx,
                    valueOp = uiOrderConditionParam.valueOp,
                    price = uiOrderConditionParam.price,
                    triggerMethod = uiOrderConditionParam.triggerMethodId,
                    changePct = uiOrderConditionParam.changePercent,
                    volume = uiOrderConditionParam.volume,
                    shortShares = uiOrderConditionParam.shortableShares,
                    feeRatePct = uiOrderConditionParam.feeRatePercent,
                    dailyPnl = uiOrderConditionParam.dailyPnl,
                    marginCushionPct = uiOrderConditionParam.marginCushionPercent,
                    utcEpochMillis = utcEpochMillis,
                    tradeSymbol = uiOrderConditionParam.tradeSymbol,
                    tradeExchange = uiOrderConditionParam.tradeExchange,
                    tradeSecType = uiOrderConditionParam.tradeSecType
            )
        }
    }
}
