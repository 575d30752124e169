/*
 * Web-app subscription that marks itself and its URL logic as promotional and intercepts one
 * message to open sign-up. All other raw messages go to the base handler.
 */
package app.promotion

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONException
import org.json.JSONObject

class PromotionSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) :
        RestWebAppSubscription(key, params) {

    /**
     * Anonymous URL logic that changes only the promotion check.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic = object : RestWebAppUrlLogic(initData, this) {
        override fun isPromotionUrl(): Boolean = true
    }

    @Throws(JSONException::class)
    override fun handleRawMessage(rawMessage: JSONObject, uri: String?): String? {
        // For "open_signup", sign-up starts only when a host activity exists, and null is returned
        // either way.
        return if ("open_signup" == uri) {
            fragmentHost?.hostActivity?.let { SignUpActivity.start(it) }
            null
        } else super.handleRawMessage(rawMessage, uri)
    }

    override fun isPromotion(): Boolean = true

    override fun getSubscriptionName(): String = "PromotionSubscriptionSubscription"
}
