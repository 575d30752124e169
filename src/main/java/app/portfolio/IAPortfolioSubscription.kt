/*
 * Opens a web app through the SSO URL logic and watches the messages it sends back. An "invest"
 * action has its "model" value stored and passed into the IMPACT_INVEST SSO action, which the
 * account chooser launches. Every message, whether handled here or not, is then passed on to the
 * parent's onMessage.
 */
package app.portfolio

import androidx.fragment.app.FragmentActivity
import atws.activity.portfolio.PortfolioAccountChooser
import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONObject
import ssoserver.SsoAction

class IAPortfolioSubscription(key: BaseSubscription.SubscriptionKey, appInitData: WebAppParams?) : RestWebAppSubscription(key, appInitData) {

    /**
     * Holds the most recent model from an invest message and is replaced by each new one.
     */
    private var m_invest: String? = null

    override fun getSubscriptionName(): String {
        return "IAPortfolioSubscription"
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestWebAppSsoUrlLogic(appInitData, this)
    }

    override fun onMessage(rawMessage: JSONObject, baseUrl: String?): String? {
        // getString throws a JSONException when "action" is missing, so such a message never
        // reaches the parent handler.
        rawMessage.getString("action").let { action ->
            if(action == "invest") {
                val data = rawMessage.getJSONObject("data")
                // optString yields an empty string rather than null when "model" is absent.
                m_invest = data.optString("model")
                (host?.activity as? FragmentActivity)?.let {
                    // Uses a copy of the shared action, so the added model does not stay on
                    // IMPACT_INVEST itself.
                    PortfolioAccountChooser.launchSsoAction(it, SsoAction.IMPACT_INVEST.copy().addParams(mapOf("model" to m_invest)))
                }
            }
        }
        return super.onMessage(rawMessage, baseUrl)
    }
}
