package atws.shared.activity.quotes.simplified

import atws.shared.util.OptionExerciseUtil
import app.contracts.SecurityType
import control.EventContractData
import control.Record

data class InstrumentDescription(
    val symbol: String?,
    val companyName: String?,
    val secType: SecurityType,
    val exchange: String?,
    val primaryExchange: String?,
    val directedExchange: String?,
    val extPosHolder: String?,
    val eventSide: EventContractData.Side?,
    val position: String?,
    val showZigZagIcon: Boolean,
) {

    /** The name the row is known by: its symbol, else its company name. */
    fun displayName(): String? = symbol ?: companyName

    /** The contract data of the row: this description. */
    fun contractInfo(): InstrumentDescription = this

    /** The code of the row's security type (for example STK or OPT). */
    fun secTypeCode(): String = secType.code

    /** The option data of the row: this description when the row is an option, else null. */
    fun optionInfo(): InstrumentDescription? = if (SecurityType.isOption(secType)) this else null

    companion object {

        /**
         * Blank description: every text field null, type UNKNOWN, and no zig-zag icon.
         */
        fun empty() = InstrumentDescription(
            symbol = null, companyName = null,
            secType = SecurityType.UNKNOWN,
            exchange = null, primaryExchange = null, directedExchange = null, extPosHolder = null,
            eventSide = null, position = null, showZigZagIcon = false
        )

        /**
         * Unlike updateDescription, this also sets position and the zig-zag flag from the record.
         */
        fun fromRecord(record: Record): InstrumentDescription {
            return InstrumentDescription(
                symbol = SimplifiedWatchlistRowData.getSymbolLabel(record),
                companyName = SimplifiedWatchlistRowData.getDisplayLabel(record),
                secType = SecurityType.get(record.secType()),
                exchange = record.exchange(),
                primaryExchange = record.primaryExchange(),
                directedExchange = record.directedExchange(),
                extPosHolder = record.extPosHolder(),
                eventSide = EventContractData.Side.side(record.eventSide()),
                position = record.position(),
                showZigZagIcon = OptionExerciseUtil.isOptionExerciseAllowed(record.optionExerciseInfo())
            )
        }
    }
}
