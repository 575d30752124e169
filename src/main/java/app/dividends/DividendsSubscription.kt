/*
 * Requests a contract's dividend adjustments when subscribed and keeps them, so a fragment that
 * binds later can show them without another request. The result callback posts its work through
 * BaseTwsPlatform.post. That work appends the batch to the kept list and pushes it to the bound
 * DividendsFragment, if any. Binding shows the kept list, or progress while it is empty.
 * Unsubscribing empties the list, so binding shows progress again until the next load.
 */
package app.dividends

import atws.activity.base.BaseFragmentHost
import atws.impact.dividends.DividendsFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import dividends.ContractAdjustment

class DividendsSubscription(val conId: String, key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {
    private val dividends = arrayListOf<ContractAdjustment>()

    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        // Both branches cast the host to DividendsFragment, so any other host type throws
        // ClassCastException here.
        if (dividends.isNotEmpty())
            (fragment as DividendsFragment).showDividends(dividends)
        else
            (fragment as DividendsFragment).showProgress()
    }

    override fun subscribe() {
        Control.getInstance().requestDividends(conId) { list -> onDividendsLoaded(this, list) }
    }

    override fun unsubscribe() {
        dividends.clear()
    }

    override fun getSubscriptionName(): String {
        return "DividendsSubscription"
    }

    companion object {
        private fun onDividendsLoaded(subscription: DividendsSubscription, list: List<ContractAdjustment>) {
            BaseTwsPlatform.post { addDividendsOnUi(subscription, list) }
        }

        /**
         * Only the new batch goes to showDividends, while the kept list grows by it; a second load
         * for the same subscription would append to earlier results.
         */
        private fun addDividendsOnUi(subscription: DividendsSubscription, list: List<ContractAdjustment>) {
            subscription.dividends.addAll(list)
            val fragment = subscription.fragment
            if (fragment is DividendsFragment) {
                fragment.showDividends(list)
            }
        }
    }
}
