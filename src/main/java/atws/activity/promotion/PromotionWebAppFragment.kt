/*
 * Hosts the promotion page as a REST-API web app of the READYMSG type. It builds a
 * PromotionSubscription from the subscription key and the WebAppParams it receives, such as those
 * the promotion bottom sheet supplies.
 */
package atws.activity.promotion

import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

import app.promotion.PromotionSubscription

import melneno.WebAppType

class PromotionWebAppFragment : RestWebAppFragment<PromotionSubscription?>() {

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_READYMSG
    override fun getSubscriptionName(): String = "PromotionWebAppFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): PromotionSubscription {
        return PromotionSubscription(key, params)
    }
}
