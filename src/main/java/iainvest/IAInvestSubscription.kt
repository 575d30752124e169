package iainvest

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

/**
 * The web app where the user invests with an investment advisor, opened through its SSO action
 * (IMPACT_INVEST with the model): as every page of an SSO action, it loads the address that the
 * action's single sign-on gives (Gen2WebViewSubscription).
 */
class IAInvestSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : Gen2WebViewSubscription(key, params) {

    override fun getSubscriptionName(): String = "IAInvestSubscription"
}
