/*
 * Keeps one contract's identity, descriptive fields, quote prices and position strings, filled
 * from Record objects and read back through the TextProvider and ContractHolder overrides. All
 * setters are private, so updateFromRecord and updateQuotes are the only writers. Both mostly
 * merge: a field is replaced only when the record carries a value, so a partial record leaves
 * earlier values in place. updateFromRecord covers everything except the four prices, which
 * updateQuotes handles on its own, so a quote update never disturbs position or descriptive data.
 */
package app.alrolix

import atws.shared.util.BaseUIUtil
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.ContractHolder
import control.Record
import control.TextProvider
import app.logging.StringUtils

class AlroLixData : TextProvider, ContractHolder {
    var conid: Int? = null
        private set

    var conidExch: String? = null
        private set

    var conidExchObj: ComboContract? = null
        private set

    /**
     * Starts as an empty string, not null, and is set only from record.exchange(), never from the
     * listing exchange.
     */
    var exchangeOrListingExchange: String? = ""
        private set

    var listingExchange: String? = ""
        private set

    var underlying: String? = null
        private set

    var companyName: String? = null
        private set

    var shortSymbol: String? = null
        private set

    var secType: SecurityType? = null
        private set

    var bboExchange: String? = null
        private set

    var bboExchangeKeys: String? = null
        private set

    var mktDataAvailability: String? = null
        private set

    var halted: Boolean = false
        private set

    var lastPrice: String? = null
        private set

    var close: String? = null
        private set

    var markPrice: String? = null
        private set

    var midPrice: String? = null
        private set

    var position: String? = null
        private set

    var formattedPosition: String? = null
        private set

    var independentPosition: String? = null
        private set

    var independentPositionValue: Double? = null
        private set

    var formattedIndependentPosition: String? = null
        private set

    var formattedMarketValue: String? = null
        private set

    override fun getConidExchObject(): ComboContract? = conidExchObj

    override fun lastPrice(): String? = lastPrice

    override fun markPrice(): String? = markPrice

    override fun midPrice(): String? = midPrice

    override fun close(): String? = close

    fun updateFromRecord(record: Record) {
        // The three identity fields are replaced on every call, even when the record's values
        // differ from earlier ones; getConidExchObject() is read twice here.
        conid = record.getConidExchObject().conId()
        conidExch = record.conidExch()
        conidExchObj = record.getConidExchObject()

        // Exchange fields are filtered with StringUtils.hasValue rather than a plain null check,
        // so any value hasValue rejects also keeps the previous one.
        record.exchange().takeIf(StringUtils::hasValue)?.let { exchange ->
            exchangeOrListingExchange = exchange
        }
        record.listingExchange().takeIf(StringUtils::hasValue)?.let { listingExchangeValue ->
            listingExchange = listingExchangeValue
        }

        if (record.underlying() != null) underlying = record.underlying()
        if (record.companyName() != null) companyName = record.companyName()
        if (record.shortSymbol() != null) shortSymbol = record.shortSymbol()
        // The record's type code is converted through SecurityType.fromCode rather than stored as
        // text.
        if (record.secType() != null) secType = SecurityType.fromCode(record.secType())
        if (record.bboExchange() != null) bboExchange = record.bboExchange()
        if (record.bboExchangeKeys() != null) bboExchangeKeys = record.bboExchangeKeys()
        if (record.mktDataAvailability() != null) mktDataAvailability = record.mktDataAvailability()
        // Unlike the fields around it, halted is assigned unconditionally, so each record resets
        // it to its own flag.
        halted = record.halted()

        if (record.position() != null) position = record.position()
        if (record.formattedPosition() != null) formattedPosition = record.formattedPosition()
        // The text and its number parsed by BaseUIUtil.parseDoubleOrZero are set together, so
        // independentPositionValue always matches the last independentPosition text stored.
        record.independentPosition()?.let { text ->
            independentPosition = text
            independentPositionValue = BaseUIUtil.parseDoubleOrZero(text)
        }
        record.formattedIndependentPosition()?.let { text ->
            formattedIndependentPosition = text
        }
        record.formattedMarketValue()?.let { text ->
            formattedMarketValue = text
        }
    }

    /**
     * Each price is kept when the record's value is null, so a record carrying only a last price
     * leaves close, mid and mark unchanged.
     */
    fun updateQuotes(record: Record) {
        if (record.lastPrice() != null) lastPrice = record.lastPrice()
        if (record.close() != null) close = record.close()
        if (record.midPrice() != null) midPrice = record.midPrice()
        if (record.markPrice() != null) markPrice = record.markPrice()
    }

    /**
     * Lists most fields but not listingExchange, bboExchange, independentPositionValue or
     * formattedMarketValue.
     */
    override fun toString(): String {
        return "AlroLixData(conid=$conid, conidExch=$conidExch, conidExchObj=$conidExchObj, " +
            "exchangeOrListingExchange=$exchangeOrListingExchange, underlying=$underlying, " +
            "companyName=$companyName, shortSymbol=$shortSymbol, secType=$secType, " +
            "bboExchangeKeys=$bboExchangeKeys, mktDataAvailability=$mktDataAvailability, halted=$halted, " +
            "lastPrice=$lastPrice, close=$close, markPrice=$markPrice, midPrice=$midPrice, position=$position, " +
            "formattedPosition=$formattedPosition, independentPosition=$independentPosition, " +
            "formattedIndependentPosition=$formattedIndependentPosition)"
    }
}
