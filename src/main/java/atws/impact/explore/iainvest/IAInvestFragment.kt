/*
 * Hosts a restorable REST web app screen that builds an IAInvestSubscription for its key and
 * parameters.
 */
package atws.impact.explore.iainvest

import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import iainvest.IAInvestSubscription
import melneno.WebAppType

class IAInvestFragment : RestWebAppFragment<IAInvestSubscription>() {

    override fun isRestorable(): Boolean = true

    override fun createSubscription(
        key: SubscriptionKey,
        params: WebAppParams?,
    ): IAInvestSubscription = IAInvestSubscription(key, params)

    override fun getWebAppType(): WebAppType = WebAppType.RestApi

    /**
     * Back presses are handled natively rather than through the web app's page history.
     */
    override fun getBackStateFlags(): StateFlags = StateFlags.NATIVE_BACK

    override fun getSubscriptionName(): String = "IAInvestFragment"
}
