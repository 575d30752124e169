package futurespread

import atws.activity.futurespread.FutureSpreadArguments
import atws.shared.activity.base.BaseSubscription
import subscription.FutureSpreadBaseSubscription

/**
 * The subscription of the futures spread screen: the spreads of the contract, on the exchange that
 * the screen's arguments name.
 */
class FutureSpreadSubscription(
    subscriptionKey: BaseSubscription.SubscriptionKey,
    futureSpreadParams: FutureSpreadArguments
) : FutureSpreadBaseSubscription(subscriptionKey, futureSpreadParams) {

    override fun getSubscriptionName() = "FutureSpreadSubscription"
}
