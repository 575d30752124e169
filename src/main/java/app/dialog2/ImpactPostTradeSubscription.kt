/*
 * Order-activity subscription that drives a post-trade fragment instead of a real activity or
 * views. The order tracker gets this object as its view when a fragment attaches and loses it
 * before the fragment detaches. Tracker callbacks become fragment updates on the UI thread: any
 * message marks the order failed, while dismissal and order-rules responses both refresh the order
 * status.
 */
package app.dialog2

import android.app.Activity
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseFragmentHost
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.Subscription
import atws.shared.activity.orders.BaseOrderActivity
import atws.shared.activity.orders.OrderDialogView
import atws.shared.app.BaseTwsPlatform
import orders.OrderData
import orders.OrderRulesResponse

class ImpactPostTradeSubscription(key: BaseSubscription.SubscriptionKey, arguments: Bundle) : BaseOrderActivity(key, arguments), OrderDialogView {
    override fun getOrderDetails(): OrderData = orderTracker.createOrder(orderRules)
    override fun getReporter(): FlagSet = FlagSet(MarketDataField.tag478, MarketDataField.tag578, MarketDataField.tag589, MarketDataField.tag694)

    /**
     * Receiving order rules is handled exactly like a dismissal.
     */
    override fun onOrderRulesReceived(response: OrderRulesResponse?) = dismissView()

    override fun onFragmentAttached(fragment: BaseFragmentHost) {
        super.onFragmentAttached(fragment)
        orderTracker.attachView(this)
    }

    /**
     * Reverse order of attach: the tracker lets go of this view before the base class handles the
     * detach.
     */
    override fun onFragmentDetached(fragment: BaseFragmentHost) {
        orderTracker.detachView()
        super.onFragmentDetached(fragment)
    }

    /**
     * The message text is ignored, so every message counts as a failure.
     */
    override fun showMessage(msg: String?) {
        postToUiThread {
            val frag = fragmentHost as ImpactPostTradeExperienceFragment?
            frag?.markOrderFailed()
        }
    }

    override fun dismissView() {
        BaseTwsPlatform.runOnUiThread {
            (fragmentHost as ImpactPostTradeExperienceFragment?)?.updateOrderStatus()
        }
    }

    /**
     * This view owns no activity, container or child views, so these lookups return null.
     */
    override fun getActivity(): Activity? = null
    fun getViewContainer(): Subscription? = null
    override fun findViewById(viewId: Int): View? = null
    override fun getSubscriptionName(): String = "ImpactPostTradeExperienceSubscription"
}
