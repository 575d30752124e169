/*
 * Displays the promo as a REST-type web app with pull-to-refresh turned off, and tags each
 * subscription it creates with the promo type from its arguments.
 */
package atws.impact.promo

import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import impact.promo.ImpactPromoWebAppSubscription
import melneno.WebAppType

class ImpactPromoWebAppFragment : RestWebAppFragment<ImpactPromoWebAppSubscription>() {
    override fun getSubscriptionName(): String = "ImpactPromoWebAppFragment"
    override fun isPullToRefreshEnabled(): Boolean = false
    override fun getWebAppType(): WebAppType = WebAppType.RestApi

    override fun createSubscription(key: SubscriptionKey, webAppOpenParams: WebAppParams?) =
        ImpactPromoWebAppSubscription(key, webAppOpenParams).apply {
            // If the "promoType" value is missing, this cast throws.
            setPromoType(requireArguments().getSerializable("promoType") as ImpactPromoWebAppType)
        }

    companion object
}
