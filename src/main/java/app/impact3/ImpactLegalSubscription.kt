/*
 * A web app subscription whose init params get the relative URL "disclosure" before they reach
 * RestWebAppSubscription. Its URL logic is a UrlBuilderBase built from this subscription and its
 * init data.
 */
package app.impact3

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import x2.UrlBuilderBase

class ImpactLegalSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : RestWebAppSubscription(key, initData.setRelUrl("disclosure")) {
    override fun getSubscriptionName(): String = "ImpactLegalSubscription"

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return UrlBuilderBase(this, getInitDataOrEmpty())
    }

    companion object
}
