package subscriptions

import atws.shared.activity.base.BaseSubscription

/**
 * Keys of subscriptions that one screen shares whatever activity hosts it.
 */
object SubscriptionKeys {
    /** The carbon offsets transactions list. */
    @JvmField
    val CARBON_TRANSACTIONS = BaseSubscription.SubscriptionKey("CarbonTransactionHistory")
}
