/*
 * Shows a news web-app section of the contract details screen. HotNewsSubscription builds its URL
 * with logic that uses the "CD" prefix and ignores URL parameters. When the section's tab becomes
 * current, the subscription shows a message through the attached fragment's link info, keyed by
 * the fragment's tag.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.contractdetails.subscription.ContractDetailsSubscription

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsSubscription>() {
    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, params: WebAppParams?): HotNewsSubscription =
        HotNewsSubscription(subscriptionKey, params)

    override fun getFragmentName(): String =
        "HotNewsWebAppFragment"

    class HotNewsSubscription(
            subscriptionKey: BaseSubscription.SubscriptionKey,
            params: WebAppParams?
    ) : ContractDetailsSubscription(subscriptionKey, params) {

        /**
         * Acts only when the tab is the current one and a fragment is attached. The cast assumes
         * the attached fragment is a HotNewsWebAppFragment.
         */
        override fun notifyTagVisible(isCurrent: Boolean) {
            val fragment = getAttachedFragment() as HotNewsWebAppFragment?
            if (fragment != null && isCurrent) {
                val d = fragment.getLinkInfo()
                if (d != null) {
                    // A fragment without a tag throws here.
                    val tag = fragment.tag!!
                    d.showMessage(tag)
                }
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic =
            CdUrlLogic(params)

        // Url logic with the "CD" prefix
        inner class CdUrlLogic(params: WebAppParams?) : ReplaceParamUrlLogic(params, this@HotNewsSubscription) {
            // Inner class, so it can pass the enclosing subscription to ReplaceParamUrlLogic.
            override fun getUrlPrefix(): String = "CD"

            override fun ignoreUrlParams(): Boolean = true
        }
    }
}
