/*
 * A state-bound subscription that never subscribes to anything, because both lifecycle calls are
 * empty. It only carries an optional transaction history model.
 */
package impact.trades

import atws.impact.transactionhistory.ImpactTransaction
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription

class UnsupportedOrderSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    override fun getSubscriptionName(): String = "UnsupportedOrderSubscription"

    /**
     * Starts null, and nothing here assigns it.
     */
    var transactionHistoryModel: ImpactTransaction? = null

    override fun subscribe() {
        // do nothing
    }

    override fun unsubscribe() {
        // do nothing
    }
}
