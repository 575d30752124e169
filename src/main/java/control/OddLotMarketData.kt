/*
 * Carries one odd-lot bid/ask quote, with price, size and exchange for each side, as strings and
 * updates it from FIX messages, reporting each received tag to a change set before storing it. A
 * shared mock state, stepped by cycleMockState, lets createMockData return a canned quote for each
 * combination of sides. Values are checked at two levels: present means non-null, and real means
 * present and not the "-" placeholder.
 */
package control

import app.xml.tags.AlertFieldIds
import app.fix.FixMessage
import app.impact.icons.MarketDataField

class OddLotMarketData(
    var bidPrice: String? = null,
    var askPrice: String? = null,
    var bidSize: String? = null,
    var askSize: String? = null,
    var bidExchange: String? = null,
    var askExchange: String? = null
) {
    companion object {
        @Volatile
        var mockState: MockState = MockState.NONE

        enum class MockState {
            NONE,
            NO_DATA,  // All fields absent
            EMPTY,    // All fields "-"
            ASK_ONLY, // Ask side only
            BID_ONLY, // Bid side only
            BOTH      // Full data
        }

        @JvmStatic
        fun cycleMockState(): MockState {
            val states = MockState.values()
            mockState = states[(mockState.ordinal + 1) % states.size]
            return mockState
        }

        @JvmStatic
        fun createMockData(): OddLotMarketData? {
            return when (mockState) {
                MockState.NONE -> null
                MockState.NO_DATA -> OddLotMarketData(null, null, null, null, null, null)
                MockState.EMPTY -> OddLotMarketData("-", "-", "-", "-", "-", "-")
                MockState.ASK_ONLY -> OddLotMarketData(null, "100.25", null, "30", null, "ARCA")
                MockState.BID_ONLY -> OddLotMarketData("99.50", null, "50", null, "ISLAND", null)
                MockState.BOTH -> OddLotMarketData("99.50", "100.25", "50", "30", "ISLAND", "ARCA")
            }
        }

        /**
         * True if the message carries at least one of the six tags; reading stops at the first tag
         * found.
         */
        fun hasOddLotData(data: FixMessage): Boolean = 
            AlertFieldIds.bidPriceField.read(data) != null ||
            AlertFieldIds.askPriceField.read(data) != null ||
            AlertFieldIds.bidSizeField.read(data) != null ||
            AlertFieldIds.askSizeField.read(data) != null ||
            AlertFieldIds.bidExchangeField.read(data) != null ||
            AlertFieldIds.askExchangeField.read(data) != null

        fun isPresent(value: String?): Boolean = value != null
        fun isRealValue(value: String?): Boolean = isPresent(value) && value != "-"
    }

    fun hasPrices(): Boolean = isPresent(bidPrice) || isPresent(askPrice)
    /**
     * For the EMPTY mock, hasPrices is true because "-" counts as present, but hasRealPrices is
     * false.
     */
    fun hasRealPrices(): Boolean = isRealValue(bidPrice) || isRealValue(askPrice)

    /**
     * Unlike ContractQuote and EventContractData, no simulated values are written into the message
     * here; absent tags leave their fields unchanged.
     */
    fun update(data: FixMessage, changedDataSet: FixTagChangesSet) {
        AlertFieldIds.bidPriceField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.bidPriceField.id(), MarketDataField.tag698, bidPrice, newValue) ; bidPrice = newValue }
        AlertFieldIds.askPriceField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.askPriceField.id(), MarketDataField.tag699, askPrice, newValue) ; askPrice = newValue }
        AlertFieldIds.bidSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.bidSizeField.id(), MarketDataField.tag700, bidSize, newValue) ; bidSize = newValue }
        AlertFieldIds.askSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.askSizeField.id(), MarketDataField.tag701, askSize, newValue) ; askSize = newValue }
        AlertFieldIds.bidExchangeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.bidExchangeField.id(), MarketDataField.tag702, bidExchange, newValue) ; bidExchange = newValue }
        AlertFieldIds.askExchangeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.askExchangeField.id(), MarketDataField.tag703, askExchange, newValue) ; askExchange = newValue }
    }
}
