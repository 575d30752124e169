/*
 * Web-view subscription for the signup web app that runs in local mode, builds an SSO URL logic
 * and passes each web message, with its activity, to SignupLogic.handleMessage.
 */
package signup

import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONObject

internal class SignupWebSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) : Gen2WebViewSubscription(key, webAppParams) {
    override fun handleWebMessage(rawMessage: JSONObject, method: String?): String? {
        // SignupLogic's result is discarded, so the reply to the web page is always null.
        SignupLogic.handleMessage(rawMessage, method, activity)
        return null
    }

    override fun isLocalMode(): Boolean {
        return true
    }

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppSsoUrlLogic(webAppParams, this)
}
