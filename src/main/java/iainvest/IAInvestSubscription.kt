package iainvest

import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

/**
 * The web app where the user invests with an investment advisor, opened from the explore screen
 * through its SSO action: the page is the address that the action's parameters carry.
 */
class IAInvestSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppSsoUrlLogic(m_initData, this)

    override fun getSubscriptionName(): String = "IAInvestSubscription"
}
