/*
 * A REST web-app subscription for the overnight trading ad, shown standalone, full screen and
 * without navigation. When the web app closes, an order-edit host activity runs its resume
 * delegate and the activity is finished.
 */
package app.activity.base

import atws.activity.base.BaseActivity
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class OvernightTradingAdSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {
    /**
     * Runs on the UI thread. The resume step applies only when the host is an
     * OrderEditBaseActivity, and a null activity does nothing.
     */
    override fun onWebAppClose(message: String?) {
        runOnUiThread {
            (activity() as BaseActivity?)?.let {
                if (it is OrderEditBaseActivity) {
                    it.onResumeDelegate()
                }
                finishActivity(it)
            }
        }
    }

    override fun getSubscriptionName(): String {
        return "OvernightTradingAdSubscription"
    }

    override fun createUrlLogic(): RestWebAppUrlLogic? {
        return OvernightAdUrlLogic()
    }

    inner class OvernightAdUrlLogic constructor() : RestWebAppUrlLogic(
        initData,
        this@OvernightTradingAdSubscription
    ) {
        override fun isStandalone(): Boolean {
            return true
        }

        override fun isFullScreen(): Boolean {
            return true
        }

        override fun hideNavigation(): Boolean {
            return true
        }
    }
}
