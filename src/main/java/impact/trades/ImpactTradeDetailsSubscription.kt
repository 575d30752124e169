/*
 * A trade details subscription that requests a fixed set of market data fields plus the shared
 * primary and tertiary column ids, and reports a constant name of its own.
 */
package impact.trades

import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import atws.activity.trades.TradeDetailsSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.RecordUiUtils

class ImpactTradeDetailsSubscription(
    subscriptionName: String?,
    title: String?,
    key: BaseSubscription.SubscriptionKey
) : TradeDetailsSubscription(subscriptionName, title, key) {

    /**
     * Built once per instance at construction. The chained addAll calls combine the listed fields
     * with the column ids from RecordUiUtils.
     */
    private val columns: FlagSet = FlagSet(
            MarketDataField.CASH_CURRENCY,
            MarketDataField.INSTRUMENT_NAME,
            MarketDataField.CONTRACT_ID_5,
            MarketDataField.EXPIRY_2,
            MarketDataField.STRIKE_3,
            MarketDataField.RIGHT,
            MarketDataField.CONTRACT_ID_2,
            MarketDataField.CONTRACT_ID_3,
            MarketDataField.CONTRACT_ID_4,
            MarketDataField.ORDER_ACTION_52,
            MarketDataField.AVG_PRICE_53,
            MarketDataField.AVG_PRICE_IN_USD,
            MarketDataField.REALIZED_P_L,
            MarketDataField.ACCOUNT_ID_55,
            MarketDataField.ORDER_TYPE_1,
            MarketDataField.LIMIT_PRICE,
            MarketDataField.STOP_PRICE_55,
            MarketDataField.TRADE_DETAILS_FIELD,

            ).addAll(RecordUiUtils.primaryColumnIds)
            .addAll(RecordUiUtils.tertiaryColumnIds)

    /**
     * Returns the same set on every call instead of building a new one.
     */
    override fun getColumnSet(): FlagSet {
        return columns
    }

    /**
     * Constant, whatever subscriptionName was passed to the constructor.
     */
    override fun getSubscriptionName(): String = "ImpactTradeDetailsSubscription"
}
